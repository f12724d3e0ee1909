/*
 * Tests signature handling on TransmissionItem and AssinaturaDigital. It checks signature lines
 * that a file already carries and counts digest computations through a proxy progress listener. It
 * also checks that a body changed after signing is refused and that a cancelled listener stops
 * verification. For an unsigned file, it signs through the certificate dialog, or sends with no
 * signature when that dialog is cancelled. The GUI tests drive the dialogs from helper threads
 * through Janelas.
 */
package serpro.receitanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Verificação das assinaturas que o arquivo traz e assinatura de um arquivo sem nenhuma.
 */
public class AssinaturaTest
{
  @Rule
  public TemporaryFolder pasta = new TemporaryFolder();

  /**
   * Shared by every monitor a test creates, so counts add up across calls within one test; JUnit
   * builds a new instance for each test, which starts it again at zero.
   */
  private final int[] calculos = new int[1];

  /** Monitor que conta os cálculos de digest (cada um começa com start) e pode estar cancelado. */
  private MonitorProgresso monitor( final boolean cancelado )
  {
    // The dynamic proxy counts each showProgress call, returns the fixed flag from isCancelled,
    // and returns null from every other method.
    ProgressListener listener = ( ProgressListener ) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[]{ProgressListener.class}, ( proxy, metodo, args ) -> {
      if( metodo.getName().equals( "showProgress" ) )
      {
        calculos[0]++;
      }
      return metodo.getName().equals( "isCancelled" ) ? cancelado : null;
    } );
    return MonitorProgresso.criar( null, listener );
  }

  private File duasVezesAssinada( String corpo ) throws Exception
  {
    // The same unsigned file is signed twice with the test certificate. It is then rewritten with
    // both signature lines and the given body, with freshly computed CRCs. The signatures still
    // cover the original body.
    File arquivo = Declaracao.gravar( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO );
    String primeira = Declaracao.assinar( arquivo, Declaracao.CORPO, "usuario.p12" );
    String segunda = Declaracao.assinar( arquivo, Declaracao.CORPO, "usuario.p12" );
    return Declaracao.gravar( pasta.getRoot(), "12345678.DEC", corpo, primeira, segunda );
  }

  @Test( timeout = 60000 )
  public void verificaAsAssinaturasComUmSoDigest() throws Exception
  {
    File arquivo = duasVezesAssinada( Declaracao.CORPO );
    TransmissionItem item = new TransmissionItem( null, arquivo );
    item.prepare();
    AssinaturaDigital[] partes = item.getParts();
    assertEquals( 2, partes.length );
    // A segunda aponta a primeira, já verificada: seu digest não é calculado de novo.
    assertTrue( partes[1].verificar( arquivo, item.getSize(), monitor( false ) ) );
    // No showProgress call means no digest was computed for the second part.
    assertEquals( 0, calculos[0] );
    // Verifying the first part then computes exactly one digest.
    assertTrue( partes[0].verificar( arquivo, item.getSize(), monitor( false ) ) );
    assertEquals( 1, calculos[0] );
  }

  @Test( timeout = 60000 )
  public void recusaArquivoAlteradoDepoisDeAssinado() throws Exception
  {
    // O corpo muda e os CRCs são refeitos: só a assinatura denuncia a alteração.
    File arquivo = duasVezesAssinada( Declaracao.CORPO.replace( "MAIS DADOS", "MAIS DADOZ" ) );
    try
    {
      // prepare already verifies the signatures, so the altered body is refused there with the
      // invalid-signature message.
      new TransmissionItem( null, arquivo ).prepare();
      fail( "arquivo aceito" );
    }
    catch( ErroAssinaturaDigital e )
    {
      assertEquals( Configuracao.obter( "erro.assinatura.invalida" ), e.getMessage() );
    }
  }

  @Test
  public void cancelarODigestInterrompeAVerificacao() throws Exception
  {
    File arquivo = duasVezesAssinada( Declaracao.CORPO );
    // Index 4 is the first signature line: it follows the header and the three body lines.
    byte[] assinatura = Files.readAllLines( arquivo.toPath() ).get( 4 ).getBytes();
    try
    {
      // The listener reports cancellation from the start, so verification throws
      // CancelledException with the configured cancellation message.
      new AssinaturaDigital( assinatura ).verificar( arquivo, 100, monitor( true ) );
      fail( "não cancelou" );
    }
    catch( CancelledException e )
    {
      assertEquals( Configuracao.obter( "cancelamento.verificacao.assinatura" ), e.getMessage() );
    }
  }

  private TransmissionItem semAssinatura() throws Exception
  {
    // O diálogo de certificados lista os PKCS#12 do diretório de configuração do usuário.
    System.setProperty( "user.home", pasta.getRoot().getPath() );
    File configuracao = Assinador.getDiretorioConfig();
    // Files.copy fails if the target exists; each test gets a fresh temporary folder, so the
    // target is always new.
    Files.copy( Declaracao.recurso( "usuario.p12" ).toPath(), new File( configuracao, "usuario.p12" ).toPath() );
    return new TransmissionItem( null, Declaracao.gravar( pasta.getRoot(), "12345678.DEC", Declaracao.CORPO ) );
  }

  @Test( timeout = 60000 )
  public void assinaComOCertificadoEscolhido() throws Exception
  {
    TransmissionItem item = semAssinatura();
    // The click thread starts before prepare, which blocks while the dialog is open, and polls
    // until a button named botaoOk is showing.
    Janelas.clicarQuandoVisivel( "botaoOk" );
    // A second helper waits for the password prompt, types the certificate's password and closes
    // its option pane with OK on the event thread.
    Janelas.emParalelo( () -> {
      JPasswordField campo = ( JPasswordField ) Janelas.esperar( c -> c instanceof JPasswordField );
      SwingUtilities.invokeAndWait( () -> {
        campo.setText( "senha123" );
        ( ( JOptionPane ) SwingUtilities.getAncestorOfClass( JOptionPane.class, campo ) ).setValue( JOptionPane.OK_OPTION );
      } );
    } );
    item.prepare();
    assertEquals( 1, item.getParts().length );
    // The new signature must verify against the item's file for the item's size.
    assertTrue( item.getParts()[0].verificar( item.getArquivo(), item.getSize(), monitor( false ) ) );
  }

  @Test
  public void aAjudaDoDialogoDeCertificadosExiste() throws Exception
  {
    // The dialog's help resource must resolve to a file URI of an existing file.
    assertTrue( new File( new URI( Assinador.getUrlRecurso( "ajuda.jsignnet.url" ) ) ).isFile() );
  }

  @Test( timeout = 60000 )
  public void dialogoCanceladoEnviaSemAssinatura() throws Exception
  {
    TransmissionItem item = semAssinatura();
    // Cancelling the certificate dialog is not an error: prepare returns and the item has no
    // signature parts.
    Janelas.clicarQuandoVisivel( "botaoCancelar" );
    item.prepare();
    assertFalse( item.hasParts() );
  }
}
