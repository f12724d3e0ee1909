/*
 * Limits reads from the wrapped stream to a byte count and reports end of stream once that many
 * bytes have been delivered, even if the wrapped stream holds more.
 */
package serpro.receitanet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Entrega apenas os primeiros bytes da entrada dada.
 */
public final class PrefixInputStream extends FilterInputStream {

    private long restantes;

    public PrefixInputStream( final InputStream entrada, final long tamanho ) {
        super( entrada );
        this.restantes = tamanho;
    }

    @Override
    public int read() throws IOException {
        if( restantes <= 0 ) {
            return -1;
        }
        final int lido = in.read();
        if( lido != -1 ) {
            restantes--;
        }
        return lido;
    }

    @Override
    public int read( final byte[] b, final int off, final int len ) throws IOException {
        if( restantes <= 0 ) {
            return -1;
        }
        // Each request is clamped to the remaining count, so a 4096-byte read with 10 left asks
        // for only 10; a -1 or 0 result leaves the count unchanged.
        final int lidos = in.read( b, off, (int)Math.min( len, restantes ) );
        if( lidos > 0 ) {
            restantes -= lidos;
        }
        return lidos;
    }

    @Override
    public int available() throws IOException {
        return (int)Math.min( in.available(), restantes );
    }
}
