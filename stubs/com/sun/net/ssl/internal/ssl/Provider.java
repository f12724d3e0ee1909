// Stand-in for the old JSSE provider class used by serpro.receitanet; only the members the program calls.
// It has the name "SunJSSE" of the JSSE provider that Java 17 already installs, so
// Security.addProvider(new Provider()) is a no-op (it returns -1).
package com.sun.net.ssl.internal.ssl;

/**
 * Provedor com o nome do JSSE já instalado pelo Java 17.
 */
public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        // Registers no services, unlike the JDK's class of this name, which supplies the JSSE
        // algorithms.
        super("SunJSSE", "17", "Stand-in do provedor JSSE (já instalado pelo Java 17)");
    }
}
