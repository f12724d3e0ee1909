// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.aplicacao;

/**
 * Acesso às instâncias compartilhadas da biblioteca.
 */
public final class JSignNet {

    private static final ValidadorAssinatura VALIDADOR = new ValidadorAssinatura();

    private static final LeitorCertificados LEITOR = new LeitorCertificados();

    private JSignNet() {
    }

    public static ValidadorAssinatura getValidadorAssinatura() {
        return VALIDADOR;
    }

    public static LeitorCertificados getLeitorCertificados() {
        return LEITOR;
    }
}
