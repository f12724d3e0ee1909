/*
 * Checks that Assinador's message methods show an option pane with the configured text for the key
 * and the expected type. Setting teste.nao_exibir_mensagens to true makes them return without
 * showing anything.
 */
package serpro.receitanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * As mensagens mostram o texto configurado para a chave, ou nada durante os testes que o pedem.
 */
public class MensagensTest
{
  @After
  public void restaurar()
  {
    // Put back to true after each test, the value the other test classes rely on.
    System.setProperty( "teste.nao_exibir_mensagens", "true" );
  }

  @Test( timeout = 30000 )
  public void mostraOTextoDaChaveNumDialogo() throws Exception
  {
    System.setProperty( "teste.nao_exibir_mensagens", "false" );
    Thread mensagem = Janelas.emParalelo( () -> Assinador.mostrarAviso( "transmissao.erro.conexao" ) );
    JOptionPane painel = ( JOptionPane ) Janelas.esperar( c -> c instanceof JOptionPane );
    assertEquals( Configuracao.obter( "transmissao.erro.conexao" ), painel.getMessage() );
    assertEquals( JOptionPane.WARNING_MESSAGE, painel.getMessageType() );
    // Setting the pane's value on the event thread closes the dialog, letting the message thread
    // end before join.
    SwingUtilities.invokeAndWait( () -> painel.setValue( JOptionPane.OK_OPTION ) );
    mensagem.join();
  }

  @Test( timeout = 30000 )
  public void naoMostraNadaQuandoConfigurado() throws Exception
  {
    System.setProperty( "teste.nao_exibir_mensagens", "true" );
    Thread mensagem = Janelas.emParalelo( () -> Assinador.mostrarErro( "transmissao.erro.conexao" ) );
    mensagem.join( 5000 );
    assertFalse( mensagem.isAlive() );
  }
}
