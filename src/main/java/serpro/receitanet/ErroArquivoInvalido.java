package serpro.receitanet;

/**
 * A exceção {@code ErroArquivoInvalido} é lançada quando uma exceção de
 * protocolo ou composição do arquivo de entrada é encontrada.
 */
public final class ErroArquivoInvalido extends ErroReceitanet {

	/**
     * Cria uma exceção {@code ErroArquivoInvalido} sem texto.
     */
    public ErroArquivoInvalido() {
        // No message key.
        super();
    }
    
    /**
     * Cria uma exceção {@code ErroArquivoInvalido} com uma referência de
     * mensagem de erro fornecida.
     * @param referencia O identificador da mensagem de erro a ser mostrada.
     */
    public ErroArquivoInvalido(final String referencia) {
        // The key refers to a message text.
        super(referencia);
    }
    
}
