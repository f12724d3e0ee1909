package serpro.receitanet;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * Conexao SSL: o servidor so e aceito se seu certificado for o do cacerts local; os quadros
 * passam pelo socket SSL sem outra cifra.
 */
final class ConexaoSsl extends ConexaoTcp {

    public ConexaoSsl( Socket socket ) throws GeneralSecurityException, IOException {
        this( ServidorSsl.criarSocketSsl( socket ) );
    }

    private ConexaoSsl( SSLSocket socket ) throws IOException {
        // A null codec skips the Chunked layer: frames go straight through the SSL socket streams.
        super( socket, null );
        // The handshake is forced here, so a rejected certificate fails the constructor before any
        // frame is sent.
        socket.startHandshake();
    }
}
