package serpro.receitanet;

/**
 * Erro de algoritmo, criptográfico ou interno, que o programa não consegue contornar.
 */
public final class ErroAlgoritmo extends ErroReceitanet {

    public ErroAlgoritmo( final String referencia ) {
        super( referencia );
    }

    public ErroAlgoritmo( final String referencia, final Throwable causa ) {
        super( referencia, causa );
    }

    /**
     * With no key, getMessage falls back to the cause's message.
     */
    public ErroAlgoritmo( final Throwable causa ) {
        super( null, causa );
    }
}
