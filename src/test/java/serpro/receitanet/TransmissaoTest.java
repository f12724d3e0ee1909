/*
 * Runs complete transmissions through TransmissionController and ControleReceitanet against a
 * ServidorRecepcao started once for the class on a free port. Tests check the receipt files
 * written beside each declaration, several files sharing one session, and production mode. They
 * also check server errors, corrupted files, unreachable or unknown hosts and cancelling from the
 * progress dialog. The server port reaches the client through the servidor.porta property, set
 * before each transmission.
 */
package serpro.receitanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import servidor.ServidorRecepcao;

/**
 * Transmissões do início ao recibo contra o servidor substituto, como o programa as faz.
 */
public class TransmissaoTest
{
  @Rule
  public TemporaryFolder pasta = new TemporaryFolder();

  private static ServidorRecepcao tcp;

  @BeforeClass
  public static void iniciar() throws Exception
  {
    System.setProperty( "teste.nao_exibir_mensagens", "true" );
    // Port 0 lets the server bind a free port, read back with getPorta.
    tcp = ServidorRecepcao.iniciar( false, 0 );
  }

  @AfterClass
  public static void parar()
  {
    tcp.parar();
    // Cleared so later test classes do not inherit this port.
    System.clearProperty( "servidor.porta" );
  }

  private static String texto( File arquivo ) throws Exception
  {
    // Decoded as UTF-8, so a REC file must match the receipt string, which holds accented text
    // such as Sessão, character by character.
    return new String( Files.readAllBytes( arquivo.toPath() ), StandardCharsets.UTF_8 );
  }

  private static List transmitir( int porta, File... arquivos )
  {
    System.setProperty( "servidor.porta", String.valueOf( porta ) );
    List itens = new java.util.ArrayList();
    for( File arquivo : arquivos )
    {
      itens.add( new TransmissionItem( null, arquivo ) );
    }
    TransmissionController controle = new TransmissionController( itens );
    controle.transmit();
    return controle.getReceipts();
  }

  @Test
  public void umArquivoRecebeORecibo() throws Exception
  {
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    System.setProperty( "servidor.porta", String.valueOf( tcp.getPorta() ) );
    // Returns true here and writes the receipt as 12345678.REC in the declaration's folder.
    assertTrue( ControleReceitanet.transmitir( new File[]{arquivo} ) );
    String recibo = texto( new File( pasta.getRoot(), "12345678.REC" ) );
    assertTrue( recibo, recibo.contains( "Arquivo: 12345678.DEC" ) );
    assertTrue( recibo, recibo.contains( "Assinaturas: 1" ) );
  }

  @Test
  public void tresArquivosNumaConexaoUmReciboCadaEmOrdem() throws Exception
  {
    File[] arquivos = new File[3];
    for( int i = 0; i < 3; i++ )
    {
      // Names run from 10000000.DEC to 10000002.DEC.
      arquivos[i] = Declaracao.assinada( pasta.getRoot(), "1000000" + i + ".DEC", Declaracao.CORPO );
    }
    // All three go through one controller, and receipts come back in item order.
    List recibos = transmitir( tcp.getPorta(), arquivos );
    assertEquals( 3, recibos.size() );
    String sessao = null;
    for( int i = 0; i < 3; i++ )
    {
      String recibo = ( String ) recibos.get( i );
      assertTrue( recibo, recibo.contains( "Arquivo: 1000000" + i + ".DEC" ) );
      assertEquals( recibo, texto( new File( pasta.getRoot(), "1000000" + i + ".REC" ) ) );
      // Takes the line starting at Sessão:; every receipt must show the same one, so the three
      // files shared one session.
      String estaSessao = recibo.substring( recibo.indexOf( "Sessão:" ) ).split( "\n" )[0];
      assertTrue( sessao == null || sessao.equals( estaSessao ) );
      sessao = estaSessao;
    }
  }

  @Test
  public void arquivoSemExtensaoGuardaSeuRecibo() throws Exception
  {
    // Twelve characters with no dot: the receipt name is the whole name plus .REC.
    File arquivo = Declaracao.assinada( pasta.getRoot(), "123456789012", Declaracao.CORPO );
    assertEquals( 1, transmitir( tcp.getPorta(), arquivo ).size() );
    assertTrue( new File( pasta.getRoot(), "123456789012.REC" ).isFile() );
  }

  @Test
  public void emProducaoAChaveEnviadaEAQueCifra() throws Exception
  {
    // Em produção cada chave AES é nova: a conexão cifra com a mesma que envia ao servidor.
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    // Cleared in finally so the other tests keep the default mode.
    System.setProperty( "build.producao", "true" );
    try
    {
      assertTrue( ( ( String ) transmitir( tcp.getPorta(), arquivo ).get( 0 ) ).contains( "Arquivo: 12345678.DEC" ) );
    }
    finally
    {
      System.clearProperty( "build.producao" );
    }
  }

  @Test
  public void erroNaoFatalDoServidorEncerraComSeuCodigo() throws Exception
  {
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    File outro = Declaracao.assinada( pasta.getRoot(), "87654321.DEC", Declaracao.CORPO );
    // O mesmo arquivo duas vezes: o servidor recusa o segundo e nada mais é enviado.
    assertEquals( Collections.singletonList( 1001 ), transmitir( tcp.getPorta(), arquivo, arquivo, outro ) );
    // Even the first copy leaves no REC file, and the result list holds only the error code 1001.
    assertFalse( new File( pasta.getRoot(), "12345678.REC" ).exists() );
  }

  @Test
  public void sslAceitaOServidorDoCacerts() throws Exception
  {
    // A second server just for this test, stopped in finally even when the transmission fails.
    ServidorRecepcao ssl = ServidorRecepcao.iniciar( true, 0 );
    try
    {
      File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
      List recibos = transmitir( ssl.getPorta(), arquivo );
      assertTrue( ( ( String ) recibos.get( 0 ) ).contains( "Arquivo: 12345678.DEC" ) );
    }
    finally
    {
      ssl.parar();
    }
  }

  @Test
  public void arquivoCorrompidoNaoSai() throws Exception
  {
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    // The body changes without redoing the CRCs, so transmitir must return false and write no
    // receipt.
    String corrompido = texto( arquivo ).replace( "MAIS DADOS", "MAIS DADOZ" );
    Files.write( arquivo.toPath(), corrompido.getBytes( StandardCharsets.ISO_8859_1 ) );
    System.setProperty( "servidor.porta", String.valueOf( tcp.getPorta() ) );
    assertFalse( ControleReceitanet.transmitir( new File[]{arquivo} ) );
    assertFalse( new File( pasta.getRoot(), "12345678.REC" ).exists() );
  }

  @Test
  public void servidorAusenteOuDesconhecido() throws Exception
  {
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    // Binding port 0 and closing it gives a port that is very likely free, so the connection is
    // refused.
    java.net.ServerSocket livre = new java.net.ServerSocket( 0 );
    int porta = livre.getLocalPort();
    livre.close();
    try
    {
      transmitir( porta, arquivo );
      fail( "conectou" );
    }
    catch( ConnectionException e )
    {
      // A refused connection gives ConnectionException with the connection error text.
      assertEquals( Configuracao.obter( "transmissao.erro.conexao" ), e.getMessage() );
    }
    // The reserved .invalid domain never resolves, which gives the unknown-host error.
    System.setProperty( "servidor.host", "servidor.invalid" );
    try
    {
      transmitir( porta, arquivo );
      fail( "conectou" );
    }
    catch( ErroGenerico e )
    {
      assertEquals( Configuracao.obter( "transmissao.erro.hostDesconhecido" ), e.getMessage() );
    }
    finally
    {
      System.clearProperty( "servidor.host" );
    }
  }

  @Test( timeout = 60000 )
  public void cancelarNoDialogoDeProgresso() throws Exception
  {
    // 40000 lines make the transfer long enough for the helper to find the progress dialog and
    // press Cancel before it ends.
    File arquivo = Declaracao.assinada( pasta.getRoot(), "12345678.DEC", Declaracao.corpoGrande( 40000 ) );
    // The helper waits for the progress dialog and clicks its Cancel button on the event thread.
    Janelas.emParalelo( () -> Janelas.clicar( ( ( TransmissionProgressDialog ) Janelas.esperar( c -> c instanceof TransmissionProgressDialog ) ).getCancelButton() ) );
    try
    {
      transmitir( tcp.getPorta(), arquivo );
      fail( "não cancelou" );
    }
    catch( CancelledException e )
    {
      assertEquals( Configuracao.obter( "cancelamento.transmissao" ), e.getMessage() );
    }
    // A cancelled transmission writes no receipt.
    assertFalse( new File( pasta.getRoot(), "12345678.REC" ).exists() );
  }
}
