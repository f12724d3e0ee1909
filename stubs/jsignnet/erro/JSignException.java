// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.erro;

/**
 * Falha da biblioteca de assinatura.
 */
public class JSignException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSignException(String mensagem) {
        super(mensagem);
    }

    public JSignException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
