package serpro.receitanet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Acha componentes nas janelas visíveis, como um usuário os veria, e aciona botões.
 */
final class Janelas
{
  static Component esperar( Predicate<Component> teste ) throws Exception
  {
    // Polls every 20 ms up to 1000 times, about 20 seconds plus search time, before failing.
    for( int i = 0; i < 1000; i++ )
    {
      for( Window janela : Window.getWindows() )
      {
        // Only windows on screen count, so hidden leftover dialogs never match.
        Component achado = janela.isShowing() ? procurar( janela, teste ) : null;
        if( achado != null )
        {
          // O diálogo do JOptionPane zera o valor do painel ao tratar COMPONENT_SHOWN, que no X11
          // só chega depois que o servidor mapeia a janela: espera isso antes de entregá-la.
          new Robot().waitForIdle();
          return achado;
        }
      }
      Thread.sleep( 20 );
    }
    throw new AssertionError( "a janela esperada não apareceu" );
  }

  private static Component procurar( Component componente, Predicate<Component> teste )
  {
    // Depth-first: a container is tested before its children, and the first match in component
    // order wins.
    if( teste.test( componente ) )
    {
      return componente;
    }
    if( componente instanceof Container )
    {
      for( Component filho : ( ( Container ) componente ).getComponents() )
      {
        Component achado = procurar( filho, teste );
        if( achado != null )
        {
          return achado;
        }
      }
    }
    return null;
  }

  /** Numa thread à parte, espera o botão de nome dado e o aciona. */
  static Thread clicarQuandoVisivel( String nome )
  {
    // The returned thread is a daemon, so callers need not join it.
    return emParalelo( () -> clicar( ( AbstractButton ) esperar( c -> nome.equals( c.getName() ) ) ) );
  }

  static void clicar( AbstractButton botao ) throws Exception
  {
    SwingUtilities.invokeAndWait( botao::doClick );
  }

  interface Acao
  {
    void executar() throws Exception;
  }

  static Thread emParalelo( Acao acao )
  {
    Thread thread = new Thread( () -> {
      try
      {
        acao.executar();
      }
      catch( Exception e )
      {
        // Wrapped because the Runnable cannot throw checked exceptions. A failure here ends only
        // this thread and does not by itself fail the test.
        throw new RuntimeException( e );
      }
    } );
    // A daemon, so a thread still waiting cannot keep the JVM running after the tests.
    thread.setDaemon( true );
    thread.start();
    return thread;
  }
}
