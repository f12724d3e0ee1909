/*
 * Finds the keystore file holding the server certificate and wraps an already connected socket in
 * TLS checked by one shared LocalTrustManager. getArquivoCacerts tries a path under src, then a
 * relative path, and only then copies the classpath resource to a temporary file deleted at exit;
 * each call that reaches that step makes a new copy. criarSocketSsl registers a provider, builds a
 * TLS context with that trust manager and layers an SSL socket over the given one.
 */
package serpro.receitanet;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import serpro.receitanet.util.Misc;

public class ServidorSsl {
    /**
     * One instance serves every context built by criarSocketSsl; LocalTrustManager reads the
     * keystore again on each server check.
     */
    private static TrustManager trustManager = new LocalTrustManager();

    // obtem o arquivo cacerts com o certificado do servidor, extraindo-o do classpath se preciso
    public static File getArquivoCacerts() {
        try {
            File arq = new File( "src", "serpro/receitanet/recursos/cacerts" );
            if( !arq.exists() ) {
                arq = new File( "serpro/receitanet/recursos/cacerts" );
            }
            if( !arq.exists() ) {
                File novoArquivo;
                novoArquivo = File.createTempFile( Misc.gerarStringAleatoria( 5 ), "" );
                novoArquivo.deleteOnExit();
                InputStream is = ServidorSsl.class.getClassLoader().getResourceAsStream(
                        "serpro/receitanet/recursos/cacerts" );
                // Without the resource nothing can be copied, so the error is raised here, leaving
                // the empty temporary file for deletion at exit.
                if( is == null ) {
                    throw new ErroAlgoritmo( "Certificado do servidor não pode ser conferido." );
                }
                Misc.copy( is, novoArquivo );
                arq = novoArquivo;
            }
            return arq;
        } catch( Throwable t ) {
            // Rethrows the original exception unchanged; the generic trick lets checked exceptions
            // escape without being declared.
            throw ServidorSsl.<RuntimeException>relancar( t );
        }
    }

    private ServidorSsl() {
        throw new UnsupportedOperationException( "Nao instanciar." );
    }

    public static SSLSocket criarSocketSsl( Socket socket ) {
        try {
            Security.addProvider( new Provider() );
            TrustManager[] tms;
            tms = new TrustManager[] { trustManager };
            SSLContext sslc = SSLContext.getInstance( "TLS" );
            // Only the trust managers are supplied; the other two arguments are left to the
            // provider's defaults.
            sslc.init( null, tms, null );
            SSLSocketFactory sslSocketFactory = sslc.getSocketFactory();
            // The final true makes closing the SSL socket also close the underlying socket; the
            // host name and port passed are the local ones.
            return (SSLSocket)sslSocketFactory
                    .createSocket( socket, socket.getLocalAddress().getHostName(), socket.getLocalPort(), true );
        } catch( Throwable t ) {
            throw ServidorSsl.<RuntimeException>relancar( t );
        }
    }

    // relanca a excecao original sem exigir sua declaracao
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException relancar( Throwable t ) throws T {
        throw (T)t;
    }
}
