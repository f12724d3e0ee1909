package serpro.receitanet;

/**
 * A verificação da assinatura digital não pôde ser feita.
 */
public final class ErroVerificacao extends ErroReceitanet {

    /**
     * The reference is a message key, and the cause keeps the original failure.
     */
    public ErroVerificacao( final String referencia, final Throwable causa ) {
        super( referencia, causa );
    }
}
