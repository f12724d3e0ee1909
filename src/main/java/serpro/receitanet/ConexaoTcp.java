package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Conexao TCP normal: envia ao servidor a chave AES e o IV cifrados com a chave publica dele, e
 * todo o trafego seguinte passa, cifrado, pelos streams Chunked.
 */
class ConexaoTcp extends ServerConnection {

    private final Socket socket;
    private final InputStream entrada;
    private final OutputStream saida;
    private final TransporteSimples simples;
    private final TransporteComprimido comprimido;

    // mensagem lida durante o envio, entregue no proximo receber
    private byte[] pendente;

    public ConexaoTcp( Socket socket ) throws IOException {
        // The key is sent before the constructor wraps the streams. The server gets it ahead of
        // any encrypted traffic.
        this( socket, enviarChave( socket ) );
    }

    /**
     * Sem codec, os streams do socket sao usados diretamente.
     */
    ConexaoTcp( Socket socket, Codec codec ) throws IOException {
        this.socket = socket;
        InputStream in = new BufferedInputStream( socket.getInputStream() );
        OutputStream out = new BufferedOutputStream( socket.getOutputStream() );
        if( codec != null ) {
            in = new ChunkedInputStream( in, codec );
            out = new ChunkedOutputStream( out, codec );
        }
        entrada = in;
        saida = out;
        // Both transports share the same streams, and receber picks one by the first byte of each
        // frame.
        simples = new TransporteSimples( entrada, saida );
        comprimido = new TransporteComprimido( entrada, saida );
    }

    // envia a chave AES seguida do IV, cifrados com RSA, precedidos de 2 bytes de tamanho
    private static Codec enviarChave( Socket socket ) throws IOException {
        Codec codec = new Codec();
        byte[] chave = codec.getChave().getEncoded();
        byte[] iv = codec.getIv();
        byte[] dados = new byte[ chave.length + iv.length ];
        System.arraycopy( chave, 0, dados, 0, chave.length );
        System.arraycopy( iv, 0, dados, chave.length, iv.length );
        byte[] cifrado = Codec.criptografarRsa( dados, Codec.getChavePublica() );
        byte[] mensagem = new byte[ cifrado.length + 2 ];
        // The length covers only the ciphertext and must fit in 2 bytes. For example, a 256-byte
        // ciphertext gives a 258-byte message.
        Transporte.escreverShort( cifrado.length, mensagem, 0 );
        System.arraycopy( cifrado, 0, mensagem, 2, cifrado.length );
        // This is written on the raw socket stream, not the buffered or chunked one, so it stays
        // unencrypted by AES.
        socket.getOutputStream().write( mensagem );
        return codec;
    }

    public void enviar( boolean proximaComprimida, byte comando, byte[] dados ) throws IOException {
        if( proximaComprimida ) {
            comprimido.enviar( comando, dados );
        } else {
            simples.enviar( comando, dados );
        }
        // Without the flush, the frame could sit in the BufferedOutputStream while both sides
        // wait.
        saida.flush();
    }

    // o primeiro byte do quadro indica o transporte que o escreveu
    public byte[] receber() throws IOException {
        // A message read early by isCancelledByServer is returned first, so it is never lost.
        if( pendente != null ) {
            byte[] mensagem = pendente;
            pendente = null;
            return mensagem;
        }
        int tipo = entrada.read();
        switch( tipo ) {
        case 0:
            return simples.receber();
        case 1:
            return comprimido.receber();
        case -1:
            throw new EOFException( "A conexão caiu." );
        default:
            throw new IOException( "Transporte desconhecido: " + tipo );
        }
    }

    public boolean isCancelledByServer() throws IOException {
        // The available() check keeps this from blocking when nothing has arrived.
        if( pendente == null && entrada.available() > 0 ) {
            pendente = receber();
        }
        // Any pending message other than FIM_ARQUIVO or RECIBO counts as a cancellation. It stays
        // pending for the next receber.
        return pendente != null && pendente[ 0 ] != ProtocolConfig.FIM_ARQUIVO
                && pendente[ 0 ] != ProtocolConfig.RECIBO;
    }

    public void fechar() throws IOException {
        socket.close();
    }

    public boolean estaConectado() {
        return socket.isConnected() && !socket.isClosed();
    }
}
