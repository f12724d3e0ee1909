package serpro.receitanet;

/**
 * Erro da implementação ou da instalação do programa.
 */
public final class ErroImplementacao extends ErroReceitanet {

    /**
     * The reference is a configuration key, shown as is when it has no text.
     */
    public ErroImplementacao( final String referencia ) {
        super( referencia );
    }

    public ErroImplementacao( final String referencia, final Throwable causa ) {
        super( referencia, causa );
    }
}
