package serpro.receitanet;

/**
 * Um método foi acionado com argumentos inválidos.
 */
public final class ErroAcionamento extends ErroReceitanet {

    /**
     * The reference is a message key resolved by getMessage.
     */
    public ErroAcionamento( final String referencia ) {
        super( referencia );
    }
}
