// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.erro;

import java.io.IOException;

/**
 * Assinatura que não pode ser lida ou interpretada.
 */
public class ErroAoLerAssinatura extends IOException {

    private static final long serialVersionUID = 1L;

    public ErroAoLerAssinatura(String mensagem) {
        super(mensagem);
    }

    public ErroAoLerAssinatura(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
