/*
 * Modal Swing dialog showing a message, a progress bar and a cancel button during a transfer.
 * Showing, hiding and model changes are queued to the event thread through ShowDialogTask,
 * HideDialogTask and SetModelTask. The cancel button and a window close both set the cancelled
 * flag that isCancelled reports. The hidden flag, read and written under the dialog's lock, makes
 * a show that runs after a hide do nothing. Subclasses may replace initLayout, which runs inside
 * the constructor.
 */
package serpro.receitanet;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog implements ProgressListener
{

  private JLabel messageLabel = new JLabel( "Transmitindo..." );

  private boolean hidden;

  private JButton cancelButton;

  private JProgressBar progressBar;

  /**
   * Package-private so that the window and button listeners can set it directly. Volatile, since
   * the transmission thread reads it while the event thread sets it.
   */
  volatile boolean cancelled;

  /**
   * Cria um painel de progresso associado a um diálogo pai.
   */
  public ProgressDialog( Dialog dialog, String title )
  {
    // The third argument makes the dialog modal, and a null title falls back to a default.
    super( dialog, title == null ? "Progresso da Transmissao" : title, true );
    initLayout();
    addListeners();
  }

  /**
   * Cria um painel de progresso associado a uma janela pai.
   */
  public ProgressDialog( Frame parent, String title )
  {
    super( parent, title == null ? "Progresso da Transmissao" : title, true );
    initLayout();
    addListeners();
  }

  @Override
  public final boolean isCancelled()
  {
    return cancelled;
  }

  @Override
  public final void showProgress()
  {
    SwingUtilities.invokeLater( new ShowDialogTask( this ) );
  }

  @Override
  public final void hideProgress()
  {
    SwingUtilities.invokeLater( new HideDialogTask( this ) );
  }

  @Override
  public final void setProgressModel( BoundedRangeModel model )
  {
    SwingUtilities.invokeLater( new SetModelTask( this, model ) );
  }

  @Override
  public final void setMessage( String message )
  {
    messageLabel.setText( message );
  }

  protected final JButton getCancelButton()
  {
    if( cancelButton == null )
    {
      cancelButton = new JButton( "Cancelar" );
    }
    return cancelButton;
  }

  protected final JProgressBar getProgressBar()
  {
    // Created lazily, so an initLayout that runs from the constructor, including an override, can
    // obtain the bar. Its preferred width is fixed at 300 pixels while its default height is kept.
    if( progressBar == null )
    {
      progressBar = new JProgressBar();
      progressBar.setStringPainted( true );
      progressBar.setPreferredSize( new Dimension( 300, progressBar.getPreferredSize().height ) );
    }
    return progressBar;
  }

  protected void initLayout()
  {
    // Two-column grid. The message label and a horizontally stretching bar share the first row,
    // and the cancel button spans both columns of the second row.
    Container container = getContentPane();
    container.setLayout( new GridBagLayout() );
    GridBagConstraints cons = new GridBagConstraints();
    cons.insets.top = 5;
    cons.insets.bottom = 5;
    cons.insets.left = 5;
    cons.insets.right = 5;
    container.add( messageLabel, cons );
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.gridx = 1;
    cons.weightx = 1.0;
    container.add( getProgressBar(), cons );
    cons.fill = GridBagConstraints.NONE;
    cons.gridwidth = 2;
    cons.gridx = 0;
    cons.gridy = 1;
    cons.weightx = 0;
    container.add( getCancelButton(), cons );
  }

  private void addListeners()
  {
    this.addWindowListener( new CloseWindowListener( this ) );
    getCancelButton().addActionListener( new CancelActionListener( this ) );
    // Packing comes after the layout is built, so the dialog is sized to its components and then
    // centred on its owner.
    this.pack();
    this.setLocationRelativeTo( this.getParent() );
  }

  /**
   * Verifica se a janela está oculta.
   */
  final synchronized boolean isHidden()
  {
    return hidden;
  }

  /**
   * Indica se a janela está oculta.
   */
  synchronized void setHidden( boolean hidden )
  {
    this.hidden = hidden;
  }

  /**
   * Mostra uma barra de progresso indefinida, colocando mensagem especificada.
   */
  @Override
  public final void showIndeterminate( String message )
  {
    // Turns off the painted percentage while the bar runs without a known range.
    getProgressBar().setIndeterminate( true );
    getProgressBar().setStringPainted( false );
    messageLabel.setText( message );
  }

  /**
   * Desabilita o botão cancelar.
   */
  @Override
  public final void disableCancel()
  {
    getCancelButton().setEnabled( false );
    getCancelButton().setVisible( false );
  }

  /**
   * Empty here; TransmissionProgressDialog supplies these three status callbacks.
   */
  @Override
  public void showWaitingForResponse()
  {
  }

  @Override
  public void onConnected()
  {
  }

  @Override
  public void setReceiptProgress( int computedProgress, int totalReceipts )
  {
  }
}
