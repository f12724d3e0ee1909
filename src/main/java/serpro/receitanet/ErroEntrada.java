package serpro.receitanet;

/**
 * A exceção {@code ErroEntrada} é lançada quando algum dado invalido ou que
 * não pode ser uizado é encontrado na entrada.
 */
public final class ErroEntrada extends ErroReceitanet {
    
    /**
     * Cria uma exceção {@code ErroEntrada} sem texto.
     */
    public ErroEntrada() {
        // No message key.
        super();
    }
    
    /**
     * Cria uma exceção {@code ErroEntrada} com uma referência de mensagem de
     * erro fornecida.
     * @param referencia O identificador da mensagem de erro a ser mostrada.
     */
    public ErroEntrada(final String referencia) {
        // The key refers to a message text.
        super(referencia);
    }
    
    /**
     * Cria uma exceção {@code ErroEntrada} com uma mensagem de erro de
     * referência e uma causa.
     * @param referencia O identificador da mensagem de erro a ser mostrada.
     * @param causa A causa da exceção.
     */
    public ErroEntrada(final String referencia, final Throwable causa) {
        // The key refers to a message text; the cause is kept for diagnostics.
        super(referencia, causa);
    }
    
}
