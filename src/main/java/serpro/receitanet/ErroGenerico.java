/*
 * Exception with no behavior of its own: each constructor passes its key, arguments or cause to
 * the parent class, and the last one also records an index through setIndex.
 */
package serpro.receitanet;

public final class ErroGenerico extends ErroReceitanet {
    public ErroGenerico() {
        super();
    }

    public ErroGenerico( String chave ) {
        super( chave );
    }

    public ErroGenerico( String chave, Throwable nested ) {
        super( chave, nested );
    }

    public ErroGenerico( String chave, String[] argumentos, Throwable nested ) {
        super( chave, argumentos, nested );
    }

    public ErroGenerico( String chave, Throwable nested, int index ) {
        super( chave, nested );
        setIndex( index );
    }
}
