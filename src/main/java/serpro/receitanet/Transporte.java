/*
 * Base of the framed transports: holds the stream pair and a lazily created 64768-byte buffer that
 * subclasses reuse for every outgoing frame, and provides the 2-byte big-endian length reading and
 * writing used in frame headers.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class Transporte {
    private final InputStream entrada;
    private final OutputStream saida;
    private byte[] buffer = null;

    Transporte( InputStream entrada, OutputStream saida ) {
        this.entrada = entrada;
        this.saida = saida;
    }

    final byte[] getBuffer() {
        if( buffer == null ) {
            buffer = new byte[ 65536 - 768 ];
        }
        return buffer;
    }

    final InputStream getEntrada() {
        return entrada;
    }

    final OutputStream getSaida() {
        return saida;
    }

    abstract void enviar( byte comando, byte[] dados );

    abstract byte[] receber() throws IOException;

    // le um inteiro de 2 bytes (big-endian); fecha a entrada se o fluxo terminou
    final int lerTamanho() throws IOException {
        // Both bytes are read before the check, so a stream ending after one byte also counts as a
        // dropped connection; bytes 0x01 0x2C give 300.
        int alto = entrada.read();
        int baixo = entrada.read();
        if( alto != -1 && baixo != -1 ) {
            return ( alto << 8 ) + baixo;
        }
        entrada.close();
        throw new EOFException( "A conexão caiu." );
    }

    /**
     * Keeps only the low 16 bits: 70000 is written as 0x11 0x70, which reads back as 4464.
     */
    static void escreverShort( int numero, byte[] bytes, int pos ) {
        bytes[ pos ] = (byte)( numero >> 8 );
        bytes[ pos + 1 ] = (byte)numero;
    }
}
