package serpro.receitanet;

/**
 * Erro na validação ou na geração da assinatura digital.
 * Isso pode ocorrer por exemplo quando a geração do digest do arquivo
 * de entrada falha.
 */
public final class ErroAssinaturaDigital extends ErroReceitanet {

    /**
     * Cria uma exceção {@code ErroAssinaturaDigital} sem texto.
     */
    public ErroAssinaturaDigital() {
        // Uses the generic digital signature message key.
        super("erro.assinatura.digital");
    }

    /**
     * Cria uma exceção {@code ErroAssinaturaDigital} com uma mensagem de erro
     * de referência.
     * @param referencia O identificador da mensagem de erro a ser mostrada.
     */
    public ErroAssinaturaDigital(final String referencia) {
        super(referencia);
    }

    /**
     * Cria uma exceção {@code ErroAssinaturaDigital} com uma causa.
     * @param causa A causa da exceção.
     */
    public ErroAssinaturaDigital(final Throwable causa) {
        // Keeps the generic message key and attaches the cause.
        super("erro.assinatura.digital", causa);
    }

    /**
     * Cria uma exceção {@code ErroAssinaturaDigital} com uma mensagem de erro
     * de referência e uma causa.
     * @param referencia O identificador da mensagem de erro a ser mostrada.
     * @param causa A causa da exceção.
     */
    public ErroAssinaturaDigital(final String referencia, final Throwable causa) {
        super(referencia, causa);
    }
    
}
