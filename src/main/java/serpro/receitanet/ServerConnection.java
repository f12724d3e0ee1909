package serpro.receitanet;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.net.SocketFactory;

import serpro.receitanet.util.Conversoes;
import serpro.receitanet.util.Misc;

/**
 * Representa uma conexao com o servidor. Encapsula o protocolo de transporte escolhido pelo
 * servidor, via SSL ou via TCP normal.
 */
public abstract class ServerConnection {
    /**
     * Conecta-se com o servidor e obtem a conexao conforme o protocolo escolhido por ele.
     */
    public static ServerConnection conectar( String host, int porta ) throws IOException {
        // Handshake: send byte 1, then 14 digit characters. One byte then comes back: 'g' means
        // plain TCP, 'E' means SSL, and 0 means an error message follows.
        Socket socket;
        ServerConnection serverConnection;
        try {
            socket = SocketFactory.getDefault().createSocket();
            // The 120 s read timeout applies to normal traffic; it is restored after the
            // handshake's shorter wait.
            socket.setSoTimeout( 120000 );
            socket.setReceiveBufferSize( 65536 );
            socket.setSendBufferSize( 65536 );
            InetSocketAddress addr = new InetSocketAddress( host, porta );
            // An unresolved host is reported before any connection attempt.
            if( addr.isUnresolved() ) {
                throw new ErroGenerico( "transmissao.erro.hostDesconhecido" );
            }
            socket.connect( addr );
            // envia o protocolo v1
            socket.getOutputStream().write( 1 );
            // envia a data configurada, ou zeros
            OutputStream os = socket.getOutputStream();
            String dataASerEnviada;
            // Production always sends fourteen zeros.
            if( Configuracao.obterBooleano("build.producao") ) {
                String ZEROS_DATA = "00000000000000";
                dataASerEnviada = ZEROS_DATA;
            } else {
                // modo de homologacao
                Properties recnetIni = Misc.lerRecnetIni();
                // possibilidade de propriedade falsa
                String ZEROS_DATA = "00000000000000";
                String data = recnetIni.getProperty( "DataServidor", ZEROS_DATA ).trim();
                // Separators are removed, and only a result of exactly 14 digits is sent; anything
                // else falls back to zeros.
                data = Misc.removerNaoDigitos( data );
                if( data.length() != 14 ) {
                    // se a propriedade nao foi encontrada ou estiver no formato errado,
                    // envia zeros
                    data = ZEROS_DATA;
                }
                dataASerEnviada = data;
            }
            os.write( Conversoes.bytesFromString( dataASerEnviada ) );
            // espera por uma resposta com timeout reduzido
            int timeout = socket.getSoTimeout();
            // Only the protocol choice byte waits 10 s. The finally block restores the original
            // timeout even when the read times out.
            socket.setSoTimeout( 10000 );
            int escolha;
            try {
                // le a versao do protocolo
                escolha = socket.getInputStream().read();
            } finally {
                socket.setSoTimeout( timeout );
            }
            // End of stream reads as -1 and falls to the default branch.
            switch( escolha ) {
            // versao normal do protocolo TCP
            case 'g':
                // ignora 14 bytes da resposta
                // skipNBytes repeats skip until all 14 reply bytes are dropped, and throws
                // EOFException if the stream ends first.
                socket.getInputStream().skipNBytes( 14 );
                serverConnection = new ConexaoTcp( socket );
                // Stores the local address, which getMac needs later.
                serverConnection.host = socket.getLocalAddress().getHostAddress();
                return serverConnection;
            // versao SSL do protocolo TCP
            case 'E':
                try {
                    // ignora 14 bytes da resposta
                    socket.getInputStream().skipNBytes( 14 );
                    serverConnection = new ConexaoSsl( socket );
                    serverConnection.host = socket.getLocalAddress().getHostAddress();
                    return serverConnection;
                } catch( GeneralSecurityException e ) {
                    // Security errors from the SSL setup become IOException with the original
                    // cause. The outer catch rethrows it unchanged.
                    IOException e2 = new IOException( e.getMessage() );
                    e2.initCause( e );
                    throw e2;
                }
                // ocorreu um erro
            case 0:
                String mensagem;
                // obtem o tamanho da mensagem
                int tamanho = socket.getInputStream().read();
                if( tamanho == 0 ) {
                    // servidor não enviou o código de erro
                    socket.close();
                    mensagem = Configuracao.obter( "transmissao.erro.conexao" );
                } else {
                    byte[] buffer = new byte[ tamanho ];
                    // A single read may return fewer bytes than tamanho; len limits the text to
                    // what arrived.
                    int len = socket.getInputStream().read( buffer );
                    socket.close();
                    mensagem = Conversoes.stringFromBytes( buffer, 0, len );
                }
                // Expects a 4-character code, a dot, then text; e.g. "1234.Texto" yields message
                // "Texto" with code "1234" in the detail.
                if( mensagem.length() >= 5 && mensagem.charAt( 4 ) == '.' ) {
                    throw new ConnectionException( mensagem.substring( 5 ), false ).detalhe( "O código de erro informado é "
                            + mensagem.substring( 0, 4 ) );
                } else {
                    throw new ConnectionException( mensagem, false );
                }
                // versao desconhecida
            default:
                throw new ErroImplementacao( "Protocolo de transporte desconhecido" );
            }
        } catch( Throwable t ) {
            // Any throwable, checked or not, propagates unchanged.
            throw ServerConnection.<RuntimeException>relancar( t );
        }
    }

    /**
     * Envia dados para o servidor.
     */
    public abstract void enviar( boolean proximaComprimida, byte comando, byte[] dados ) throws IOException;

    /**
     * Recebe dados do servidor.
     */
    public abstract byte[] receber() throws IOException;

    /**
     * Fecha a conexao.
     */
    public abstract void fechar() throws IOException;

    /**
     * Informa se a conexao ainda esta ativa.
     */
    public abstract boolean estaConectado();

    /**
     * Informa se o servidor interrompeu o envio. Le e guarda para o proximo receber a mensagem que
     * chegou durante o envio; so o fim de arquivo e o recibo nao interrompem o envio.
     */
    public abstract boolean isCancelledByServer() throws IOException;

    /**
     * Obtem o identificador da sessao, a primeira mensagem do servidor, e o guarda.
     */
    public final String getSessionId() throws IOException {
        if( sessionId == null ) {
            byte[] mensagem = receber();
            sessionId = Conversoes.stringFromBytes( mensagem, 1, mensagem.length - 1 );
        }
        return sessionId;
    }

    /**
     * Retorna o endereco local usado na conexao.
     */
    public final String getHost() {
        return host;
    }

    /**
     * Obtem, atraves de reflexao, o MAC da interface de rede associada ao endereco local da conexao.
     * Retorna null se nao for possivel obte-lo.
     */
    public final String getMac() {
        // Returns null for any lookup or reflection failure. Output is uppercase hex pairs joined
        // by '-', e.g. bytes 00 1A 2B become "00-1A-2B". It is an empty string when the interface
        // reports no address.
        try {
            if( host == null ) {
                // host is set only by conectar, so this throws for an unconnected instance; the
                // catch below does not cover it.
                throw new IllegalStateException( "Não é possível obter o MAC antes de se conectar" );
            }
            Method m;
            NetworkInterface ni;
            byte[] mac;
            try {
                ni = NetworkInterface.getByInetAddress( InetAddress.getByName( host ) );
            } catch( SocketException e ) {
                return null;
            } catch( UnknownHostException e ) {
                return null;
            }
            if( ni == null ) {
                return null;
            }
            Class<? extends NetworkInterface> niClass = ni.getClass();
            try {
                m = niClass.getMethod( "getHardwareAddress" );
            } catch( SecurityException e ) {
                return null;
            } catch( NoSuchMethodException e ) {
                return null;
            }
            try {
                mac = (byte[])m.invoke( ni );
            } catch( IllegalArgumentException e ) {
                return null;
            } catch( IllegalAccessException e ) {
                return null;
            } catch( InvocationTargetException e ) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            if( mac != null ) {
                // formata os bytes em hexadecimal separados por '-'
                String macStr = Conversoes.hexStringFromBytes( mac );
                int length = macStr.length();
                // Each byte is two hex characters, so the loop steps by 2 and adds '-' between
                // pairs, not after the last.
                for( int i = 0; i < length; i += 2 ) {
                    sb.append( macStr.substring( i, i + 2 ) );
                    if( i < length - 2 ) {
                        sb.append( '-' );
                    }
                }
            }
            return sb.toString().toUpperCase();
        } catch( NullPointerException e ) {
            return null;
        }
    }

    // relanca a excecao original sem exigir sua declaracao
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException relancar( Throwable t ) throws T {
        throw (T)t;
    }

    /**
     * Endereco local do socket conectado.
     */
    private String host;

    private String sessionId;
}
