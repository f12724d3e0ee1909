/*
 * Sends and receives frames whose payload is compressed, reusing one Deflater and one Inflater per
 * object after a reset. An outgoing frame is the marker byte 1, the compressed length, the
 * original length, the command byte and the compressed data, built in the shared buffer and
 * written in one call. receber reads the same header without the marker byte, which it does not
 * read, and returns an array whose first byte is the command followed by the inflated data.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class TransporteComprimido extends Transporte {

    private Deflater compressor = null;

    private Inflater descompressor = null;

    TransporteComprimido( InputStream entrada, OutputStream saida ) {
        super( entrada, saida );
    }

    public final void enviar( byte comando, byte[] dados ) {
        try {
            getCompressor().reset();
            getCompressor().setInput( dados );
            getCompressor().finish();
            // Compressed output starts at offset 6, after the header, and may take up to 64762
            // bytes.
            int tamanhoComprimido = getCompressor().deflate( getBuffer(), 6, getBuffer().length - 6 );
            // Um quadro cuja forma comprimida ou cujo tamanho original não cabe sairia truncado.
            if( !getCompressor().finished() || dados.length > 0xFFFF ) {
                throw new IOException( "Dados grandes demais para um quadro comprimido." );
            }
            getBuffer()[ 0 ] = 1;
            TransporteComprimido.escreverShort( tamanhoComprimido, getBuffer(), 1 );
            TransporteComprimido.escreverShort( dados.length, getBuffer(), 3 );
            getBuffer()[ 5 ] = comando;
            getSaida().flush();
            // Header plus data: 100 compressed bytes go out as a single 106-byte write.
            getSaida().write( getBuffer(), 0, tamanhoComprimido + 6 );
        } catch( Throwable t ) {
            throw TransporteComprimido.<RuntimeException>relancar( t );
        }
    }

    public final byte[] receber() throws IOException {
        int tamanhoComprimido = lerTamanho();
        int tamanhoOriginal = lerTamanho();
        int comando = getEntrada().read();
        byte[] comprimido = new byte[ tamanhoComprimido ];
        int lido;
        // read may return fewer bytes than asked, so the loop advances by what arrived until every
        // compressed byte is in.
        for( int i = 0; i < tamanhoComprimido; i += lido ) {
            lido = getEntrada().read( comprimido, i, tamanhoComprimido - i );
            if( lido < 0 ) {
                throw new EOFException( "Impossivel ler do socket." );
            }
        }
        getDescompressor().reset();
        getDescompressor().setInput( comprimido );
        // The extra slot at index 0 holds the command, so data is inflated from index 1 for at
        // most the announced original length.
        byte[] descomprimido = new byte[ tamanhoOriginal + 1 ];
        descomprimido[ 0 ] = (byte)comando;
        try {
            getDescompressor().inflate( descomprimido, 1, tamanhoOriginal );
        } catch( DataFormatException e ) {
            // Corrupt compressed data surfaces as an IOException carrying the format error as its
            // cause.
            IOException ex = new IOException();
            ex.initCause( e );
            throw ex;
        }
        return descomprimido;
    }

    /**
     * Created on first use and kept for the object's lifetime.
     */
    private Deflater getCompressor() {
        if( compressor == null ) {
            compressor = new Deflater();
        }
        return compressor;
    }

    private Inflater getDescompressor() {
        if( descompressor == null ) {
            descompressor = new Inflater();
        }
        return descompressor;
    }

    // relanca a excecao original sem exigir sua declaracao
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException relancar( Throwable t ) throws T {
        throw (T)t;
    }
}
