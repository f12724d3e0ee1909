/*
 * Tests the client's connection protocol against a scripted peer on a loopback socket. Each peer
 * reads the client's 15-byte opening, answers with the given bytes, then runs a Roteiro. Usually
 * the script wraps the socket in TLS with a test key store and exchanges framed messages. Frames
 * are sent with TransporteSimples and received with either transport according to a leading type
 * byte, which is logged so tests can assert which messages were compressed. Other tests cover
 * server errors and aborts, TLS refusal of an unknown server, a short handshake reply, an
 * oversized compressed frame and a handshake error text.
 */
package serpro.receitanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serpro.receitanet.util.Conversoes;

/**
 * Conexão e respostas do servidor diante de um par de teste que segue um roteiro.
 */
public class ProtocoloTest
{
  @Rule
  public TemporaryFolder pasta = new TemporaryFolder();

  /**
   * Used as the opening reply in every test whose peer then starts TLS; the bytes are sent as they
   * stand.
   */
  private static final byte[] ESCOLHA_SSL = "E20261212000000".getBytes();

  /**
   * Synchronized because the peer thread appends while the test thread reads it after the
   * transmission.
   */
  private final List tiposDeQuadro = Collections.synchronizedList( new ArrayList() );

  interface Roteiro
  {
    void executar( Socket socket ) throws Exception;
  }

  @BeforeClass
  public static void semMensagens()
  {
    System.setProperty( "teste.nao_exibir_mensagens", "true" );
  }

  /** Lê o aperto de mão do cliente, responde com os bytes dados e segue o roteiro. */
  private static int par( byte[] resposta, Roteiro roteiro ) throws IOException
  {
    // Port 0 picks a free port and a backlog of 1 suits the single client; the port is returned
    // before accept runs, which is fine since the socket is already bound.
    ServerSocket servidor = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
    Janelas.emParalelo( () -> {
      // Both sockets close when the script ends, so any further read by the client hits end of
      // stream.
      try( ServerSocket s = servidor; Socket socket = s.accept() )
      {
        // Blocks until the 15 opening bytes arrive or the client closes.
        socket.getInputStream().readNBytes( 15 );
        socket.getOutputStream().write( resposta );
        roteiro.executar( socket );
      }
    } );
    return servidor.getLocalPort();
  }

  private static KeyStore chaves( File arquivo ) throws Exception
  {
    KeyStore loja = KeyStore.getInstance( "PKCS12" );
    try( InputStream entrada = new FileInputStream( arquivo ) )
    {
      loja.load( entrada, "servidor".toCharArray() );
    }
    return loja;
  }

  private static SSLSocket ssl( Socket socket, KeyStore loja ) throws Exception
  {
    KeyManagerFactory fabrica = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    fabrica.init( loja, "servidor".toCharArray() );
    SSLContext contexto = SSLContext.getInstance( "TLS" );
    contexto.init( fabrica.getKeyManagers(), null, null );
    // Layers TLS over the already connected socket in server mode; autoClose true closes the plain
    // socket with it. Only key managers are set, so the peer presents the key store's certificate
    // and the client decides whether to trust it.
    SSLSocket seguro = ( SSLSocket ) contexto.getSocketFactory().createSocket( socket, null, socket.getPort(), true );
    seguro.setUseClientMode( false );
    seguro.startHandshake();
    return seguro;
  }

  /** Recebe uma mensagem, anotando se veio num quadro simples (0) ou comprimido (1). */
  private byte[] receber( Socket socket ) throws IOException
  {
    // The type byte is read from the raw stream first, so each transport then reads only the frame
    // after it.
    int tipo = socket.getInputStream().read();
    tiposDeQuadro.add( tipo );
    return tipo == 0 ? new TransporteSimples( socket.getInputStream(), null ).receber() : new TransporteComprimido( socket.getInputStream(), null ).receber();
  }

  private static void enviar( Socket socket, int comando, byte[] dados ) throws IOException
  {
    // Replies are always sent as simple frames; the transport gets no input stream since it only
    // writes.
    new TransporteSimples( null, socket.getOutputStream() ).enviar( ( byte ) comando, dados );
  }

  /** O servidor do programa aceita o arquivo e recebe descrição, cabeçalho, bloco final e assinatura. */
  private SSLSocket aceitar( Socket socket ) throws Exception
  {
    SSLSocket seguro = ssl( socket, chaves( new File( "stubs/servidor/servidor.p12" ) ) );
    enviar( seguro, ProtocolConfig.SESSAO, "S1".getBytes() );
    receber( seguro );
    enviar( seguro, ProtocolConfig.DESCRICAO_ACEITA, new byte[0] );
    // Three messages follow acceptance: the header and final block, both compressed, then the
    // signature in a simple frame, matching the frame types asserted in the resume test.
    for( int i = 0; i < 3; i++ )
    {
      receber( seguro );
    }
    return seguro;
  }

  /**
   * Writes each field as DataOutputStream does: an Integer as 4 big-endian bytes, a Boolean as one
   * byte, and anything else cast to String as modified UTF-8 with a 2-byte length. So dados(0,
   * "RECIBO") is 4 + 2 + 6 = 12 bytes.
   */
  private static byte[] dados( Object... campos ) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream saida = new DataOutputStream( bytes );
    for( Object campo : campos )
    {
      if( campo instanceof Integer )
      {
        saida.writeInt( ( Integer ) campo );
      }
      else if( campo instanceof Boolean )
      {
        saida.writeBoolean( ( Boolean ) campo );
      }
      else
      {
        saida.writeUTF( ( String ) campo );
      }
    }
    return bytes.toByteArray();
  }

  private List transmitir( int porta, File arquivo )
  {
    // The port reaches the client through the servidor.porta property, set before the controller
    // is built.
    System.setProperty( "servidor.porta", String.valueOf( porta ) );
    TransmissionController controle = new TransmissionController( Collections.singletonList( new TransmissionItem( null, arquivo ) ) );
    // Errors from transmit reach the caller as ErroReceitanet; on a normal end, getReceipts holds
    // the receipt texts sent by the peer.
    controle.transmit();
    return controle.getReceipts();
  }

  @Test( timeout = 60000 )
  public void retomaDaPosicaoPedidaComDadosComprimidos() throws Exception
  {
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    // Only the header and body are content; the signature lines and the R9 block are not part of
    // the resumed data.
    int tamanho = Declaracao.cabecalho( "12345678.DEC", Declaracao.CORPO ).length() + Declaracao.CORPO.length();
    ByteArrayOutputStream recebido = new ByteArrayOutputStream();
    int porta = par( ESCOLHA_SSL, socket -> {
      SSLSocket seguro = aceitar( socket );
      // Asks the client to resume from offset 10, encoded as 8 big-endian bytes, so it must send
      // bytes 10 through tamanho - 1.
      enviar( seguro, ProtocolConfig.SOLICITACAO_DADOS, Conversoes.bytesFromLong( 10 ) );
      // Loops until all tamanho - 10 bytes are in; the first byte of each message is skipped and
      // the rest is appended.
      while( recebido.size() < tamanho - 10 )
      {
        byte[] mensagem = receber( seguro );
        recebido.write( mensagem, 1, mensagem.length - 1 );
      }
      // A receipt payload of code 0 and text RECIBO, which the client must return as its only
      // receipt.
      enviar( seguro, ProtocolConfig.RECIBO, dados( 0, "RECIBO" ) );
    } );
    assertEquals( Collections.singletonList( "RECIBO" ), transmitir( porta, arquivo ) );
    // The bytes received must equal that slice of the file exactly.
    assertArrayEquals( Arrays.copyOfRange( Files.readAllBytes( arquivo.toPath() ), 10, tamanho ), recebido.toByteArray() );
    // descrição e assinatura em quadros simples; cabeçalho, bloco final e conteúdo comprimidos
    assertEquals( Arrays.asList( 0, 1, 1, 0, 1 ), tiposDeQuadro );
  }

  /**
   * Runs a transmission against a peer that accepts the file and then answers with one command.
   * Returns the error the client raised, or null when the transmission ended with no receipts.
   */
  private ErroReceitanet respondendo( int comando, byte[] dados ) throws Exception
  {
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    int porta = par( ESCOLHA_SSL, socket -> enviar( aceitar( socket ), comando, dados ) );
    try
    {
      assertEquals( Collections.emptyList(), transmitir( porta, arquivo ) );
      return null;
    }
    catch( ErroReceitanet e )
    {
      return e;
    }
  }

  @Test( timeout = 60000 )
  public void respostasDoServidorAoArquivo() throws Exception
  {
    // ERRO carries an int code, a boolean and a text: the code must appear in the message and the
    // text in the detail.
    ErroReceitanet fatal = respondendo( ProtocolConfig.ERRO, dados( 2001, true, "MD5 errado" ) );
    assertTrue( fatal.getMessage(), fatal.getMessage().contains( "2001" ) );
    assertTrue( fatal.getDetalhe().contains( "MD5 errado" ) );

    // 99 is not a command the client handles, so it reports the general transmission error caused
    // by InvalidPacketException.
    ErroReceitanet desconhecido = respondendo( 99, new byte[0] );
    assertEquals( Configuracao.obter( "controle.erro.transmissao" ), desconhecido.getMessage() );
    assertTrue( desconhecido.getCause() instanceof InvalidPacketException );

    // um aborto encerra a transmissão sem erro e sem recibo
    assertEquals( null, respondendo( ProtocolConfig.ABORTO, new byte[0] ) );
  }

  @Test( timeout = 60000 )
  public void sslRecusaServidorForaDoCacerts() throws Exception
  {
    KeyStore outro = chaves( Declaracao.recurso( "outro.p12" ) );
    // a mesma chave, com o certificado do servidor do cacerts depois do seu na cadeia
    KeyStore cadeia = KeyStore.getInstance( "PKCS12" );
    cadeia.load( null, null );
    cadeia.setKeyEntry( "outro", outro.getKey( "outro", "servidor".toCharArray() ), "servidor".toCharArray(), new Certificate[]{
        outro.getCertificate( "outro" ), chaves( new File( "stubs/servidor/servidor.p12" ) ).getCertificate( "servidor" )} );
    // Both the unknown certificate alone and a chain with the known server certificate after it
    // must fail, so a known certificate later in the chain does not earn trust.
    for( KeyStore loja : new KeyStore[]{outro, cadeia} )
    {
      // The peer only completes the server side of the handshake, then closes.
      int porta = par( ESCOLHA_SSL, socket -> ssl( socket, loja ) );
      try
      {
        ServerConnection.conectar( "localhost", porta );
        fail( "servidor desconhecido aceito" );
      }
      catch( IOException e )
      {
        // An instanceof check, so a failure message shows the actual exception.
        assertTrue( e.toString(), e instanceof javax.net.ssl.SSLException );
      }
    }
  }

  @Test( timeout = 20000 )
  public void respostaCurtaNoApertoDeMaoNaoTrava() throws Exception
  {
    // o servidor escolhe TCP e fecha antes dos 14 bytes que seguem a escolha
    int porta = par( "g2026".getBytes(), socket -> {} );
    try
    {
      ServerConnection.conectar( "localhost", porta );
      fail( "conectou" );
    }
    catch( EOFException e )
    {
    }
  }

  @Test
  public void quadroComprimidoQueNaoCabeNaoSai()
  {
    // Random bytes from a fixed seed compress poorly, so the frame does not fit; enviar must throw
    // an IOException before writing any byte.
    byte[] dados = new byte[65000];
    new Random( 1 ).nextBytes( dados );
    ByteArrayOutputStream saida = new ByteArrayOutputStream();
    try
    {
      new TransporteComprimido( null, saida ).enviar( ProtocolConfig.DADOS, dados );
      fail( "quadro truncado enviado" );
    }
    catch( Exception e )
    {
      // Catching every Exception above lets this assertion report a wrong type instead of the test
      // erroring.
      assertTrue( e.toString(), e instanceof IOException );
      assertEquals( 0, saida.size() );
    }
  }

  @Test( timeout = 60000 )
  public void erroNoApertoDeMaoTrazTextoECodigo() throws Exception
  {
    // From this reply the client must take Texto as the message and keep 1234 in the detail.
    byte[] resposta = {0, 10, '1', '2', '3', '4', '.', 'T', 'e', 'x', 't', 'o'};
    // The script blocks on a read so the socket stays open while the client handles the reply.
    int porta = par( resposta, socket -> socket.getInputStream().read() );
    try
    {
      ServerConnection.conectar( "localhost", porta );
      fail( "conectou" );
    }
    catch( ConnectionException e )
    {
      assertEquals( "Texto", e.getMessage() );
      assertTrue( e.getDetalhe().contains( "1234" ) );
    }
  }
}
