package serpro.receitanet;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Base dos erros do receitanet. Carrega a chave de uma mensagem do arquivo de configuração; sem
 * texto configurado para a chave, a própria chave é a mensagem.
 */
public class ErroReceitanet extends RuntimeException {

    private final Object[] argumentos;

    private String detalhe;

    /** Posição, na lista transmitida, do item em que o erro ocorreu. */
    private int index = -1;

    public ErroReceitanet() {
        this( null, null, null );
    }

    public ErroReceitanet( final String chave ) {
        this( chave, null, null );
    }

    public ErroReceitanet( final String chave, final Throwable causa ) {
        this( chave, null, causa );
    }

    protected ErroReceitanet( final String chave, final Object[] argumentos, final Throwable causa ) {
        // The key is stored as the Throwable message, and getMessage translates it on each call.
        super( chave, causa );
        this.argumentos = argumentos;
    }

    @Override
    public String getMessage() {
        final String chave = super.getMessage();
        if( chave == null ) {
            // Without a key, the message is the cause's message, or null when there is no cause.
            return getCause() == null ? null : getCause().getMessage();
        }
        final String texto = Configuracao.obter( chave );
        if( texto == null ) {
            return chave;
        }
        // Without arguments, the text is returned raw, so a "{0}" in it stays literal. Only the
        // protected constructor supplies arguments.
        return argumentos == null ? texto : MessageFormat.format( texto, argumentos );
    }

    /**
     * Acrescenta um detalhe técnico ao erro.
     */
    public final ErroReceitanet detalhe( final String detalhe ) {
        // Returning this allows chaining inside a throw expression. A second call replaces the
        // earlier detail.
        this.detalhe = detalhe;
        return this;
    }

    public final String getDetalhe() {
        return detalhe;
    }

    /**
     * Registra o erro no log do programa.
     */
    public final ErroReceitanet sinalizar() {
        // Logged at SEVERE, and the message may be null.
        ControleReceitanet.logger.log( Level.SEVERE, getMessage(), this );
        return this;
    }

    public final void setIndex( final int index ) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}
