/*
 * Progress window for a transmission, with a logo header, a side icon, a status line with a
 * connection bar, a receipt line with the transfer bar, and a cancel button. create builds it only
 * when the configuration enables progress display. TransmissionController drives its labels
 * through the listener callbacks as the connection, file transfer and receipts advance.
 */
package serpro.receitanet;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import serpro.receitanet.gui.GerenciadorDialogos;

/**
 * Uma implementação do diálogo de progresso mostrado 
 * ao usuário durante a transmissão.
 */
public final class TransmissionProgressDialog extends ProgressDialog
{
  private JLabel statusLabel;

  private JProgressBar connectionProgressBar;

  private JLabel receiptLabel;

  /**
   * Holds text such as 2/3 set by setPosition. It stays empty unless setPosition is called, so the
   * transfer line then shows no position.
   */
  private String position = "";

  private TransmissionProgressDialog( Frame parent, String title )
  {
    super( parent, title );
  }

  private TransmissionProgressDialog( Dialog parent, String title )
  {
    super( parent, title );
  }

  public static ProgressListener create( Window parent )
  {
    // With progress display turned off in the configuration, the shared no-op listener is returned
    // instead of a window.
    if( !Configuracao.obterBooleano( "gui.progresso.exibir" ) )
    {
      return NullProgressListener.getInstance();
    }
    String title = "Receitanet - Transmissão de Arquivo";
    // A null parent takes the Frame constructor, because isInstance is false for null. Any owner
    // that is neither a Frame nor a Dialog is rejected.
    if( parent == null || Frame.class.isInstance( parent ) )
    {
      return new TransmissionProgressDialog( ( Frame ) parent, title );
    }
    else if( Dialog.class.isInstance( parent ) )
    {
      return new TransmissionProgressDialog( ( Dialog ) parent, title );
    }
    throw new ErroAlgoritmo( "Janela pai deve ser null, Frame ou Dialog" );
  }

  @Override
  public final void showWaitingForResponse()
  {
    statusLabel.setText( "Aguardando uma resposta..." );
    connectionProgressBar.setIndeterminate( true );
  }

  @Override
  public final void onConnected()
  {
    statusLabel.setText( "Conectado à Receita Federal." );
    // Shows the connection bar as full by giving it a maximum of 1 and a value of 1.
    connectionProgressBar.setIndeterminate( false );
    connectionProgressBar.setMaximum( 1 );
    connectionProgressBar.setValue( 1 );
    receiptLabel.setText( "Transferindo o arquivo " + position + " ..." );
  }

  @Override
  protected final void initLayout()
  {
    // Runs from the base constructor before this class's field initialisers, so the labels and bar
    // assigned here must have no initialiser in their declarations, or that initialiser would
    // overwrite them.
    getContentPane().setLayout( new BorderLayout() );

    // Painel do cabeçalho
    JPanel headerPanel = new JPanel();
    headerPanel.setLayout( new FlowLayout( FlowLayout.LEFT ) );
    JLabel logo = new JLabel();
    logo.setIcon( GerenciadorDialogos.getIcon( "imagem.logo.receita" ) );
    headerPanel.add( logo );
    getContentPane().add( headerPanel, BorderLayout.NORTH );

    // Painel da esquerda
    Box westPanel = Box.createVerticalBox();
    westPanel.add( Box.createVerticalGlue() );
    JLabel transmissao = new JLabel();
    transmissao.setIcon( GerenciadorDialogos.getIcon( "imagem.transmissao" ) );
    westPanel.add( transmissao );
    westPanel.add( Box.createVerticalGlue() );
    westPanel.setBorder( new EmptyBorder( 5, 15, 5, 15 ) );
    getContentPane().add( westPanel, BorderLayout.WEST );

    // Painel do centro
    Box centerPanel = Box.createVerticalBox();
    centerPanel.add( Box.createVerticalGlue() );
    statusLabel = new JLabel( "Conectando..." );
    centerPanel.add( statusLabel );
    centerPanel.add( Box.createVerticalStrut( 5 ) );
    connectionProgressBar = new JProgressBar();
    connectionProgressBar.setIndeterminate( true );
    centerPanel.add( connectionProgressBar );
    centerPanel.add( Box.createVerticalStrut( 5 ) );
    receiptLabel = new JLabel( "Progresso da transmissão" );
    centerPanel.add( receiptLabel );
    centerPanel.add( Box.createVerticalStrut( 5 ) );
    // The base class's transfer bar from getProgressBar sits under the receipt line.
    centerPanel.add( getProgressBar() );
    centerPanel.add( Box.createVerticalGlue() );
    centerPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
    getContentPane().add( centerPanel, BorderLayout.CENTER );

    // Painel do rodapé
    JPanel southPanel = new JPanel();
    southPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
    southPanel.setLayout( new FlowLayout( FlowLayout.CENTER ) );
    southPanel.add( getCancelButton() );
    getContentPane().add( southPanel, BorderLayout.SOUTH );
  }

  public final void setPosition( int index, int size )
  {
    // For example, index 2 and size 3 give 2/3.
    this.position = index + "/" + size;
  }

  @Override
  public final void setReceiptProgress( final int computedProgress, final int totalReceipts )
  {
    // With 2 and 3, this reads Recebendo o recibo 2/3 ...
    receiptLabel.setText( "Recebendo o recibo " + computedProgress + '/' + totalReceipts + " ..." );
  }
}
