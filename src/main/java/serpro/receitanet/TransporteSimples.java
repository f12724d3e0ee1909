/*
 * Sends and receives uncompressed frames: marker byte 0, 2-byte payload length, command byte, then
 * the payload, all copied into the shared buffer and written at once; receber reads the length and
 * command and returns the command followed by the payload.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class TransporteSimples extends Transporte {

    TransporteSimples( InputStream entrada, OutputStream saida ) {
        super( entrada, saida );
    }

    final void enviar( byte comando, byte[] dados ) {
        try {
            // The header takes 4 bytes, so a 10-byte payload goes out as 14 bytes; the payload
            // must be at most 64764 bytes to fit the buffer.
            getBuffer()[ 0 ] = 0;
            TransporteSimples.escreverShort( dados.length, getBuffer(), 1 );
            getBuffer()[ 3 ] = comando;
            System.arraycopy( dados, 0, getBuffer(), 4, dados.length );
            getSaida().write( getBuffer(), 0, dados.length + 4 );
        } catch( Throwable t ) {
            throw TransporteSimples.<RuntimeException>relancar( t );
        }
    }

    final byte[] receber() throws IOException {
        int tamanho = lerTamanho();
        byte resposta[] = new byte[ tamanho + 1 ];
        int comando = getEntrada().read();
        resposta[ 0 ] = (byte)comando;
        int lido;
        for( int i = 0; i < tamanho; i += lido ) {
            // Data lands from index 1, after the command byte; i counts payload bytes received so
            // far, and the loop repeats because read may return fewer.
            lido = getEntrada().read( resposta, i + 1, tamanho - i );
            if( lido < 0 ) {
                throw new EOFException( "Impossivel ler do socket." );
            }
        }
        return resposta;
    }

    // relanca a excecao original sem exigir sua declaracao
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException relancar( Throwable t ) throws T {
        throw (T)t;
    }
}
