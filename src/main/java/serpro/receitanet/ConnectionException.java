/*
 * Exception for connection failures; the two-argument string constructor keeps literal text that
 * getMessage returns as is, while the other constructors leave the message to the parent class.
 */
package serpro.receitanet;

public final class ConnectionException extends ErroReceitanet {
    public ConnectionException() {
        super();
    }

    public ConnectionException( String message, boolean naoLocalizar ) {
        super( message );
        this.mensagem = message;
    }

    public ConnectionException( String chave, Throwable nested ) {
        super( chave, nested );
    }

    @Override
    public String getMessage() {
        // Set only by the string-and-boolean constructor.
        if( mensagem != null ) {
            return mensagem;
        } else {
            return super.getMessage();
        }
    }

    private String mensagem;
}
