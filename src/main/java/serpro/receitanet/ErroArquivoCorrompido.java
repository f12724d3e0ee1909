package serpro.receitanet;

/**
 * A exceção {@code ErroArquivoCorrompido} é lançada quando o checksum (CRC)
 * do arquivo de entrada não confere.
 * @see ErroArquivoInvalido
 */
public final class ErroArquivoCorrompido extends ErroReceitanet {

    /**
     * Cria uma exceção {@code ErroArquivoCorrompido} sem texto.
     */
    public ErroArquivoCorrompido() {
        // No message key.
        super();
    }
    
    /**
     * Cria uma exceção {@code ErroArquivoCorrompido} com uma referência de
     * mensagem de erro fornecida.
     * @param referencia O identificador da mensagem de erro a ser mostrada.
     */
    public ErroArquivoCorrompido(final String referencia) {
        // The key refers to a message text.
        super(referencia);
    }
}
