/*
 * Runs on the event thread to hide the progress dialog, mark it hidden and dispose it, in that
 * order.
 */
package serpro.receitanet;

final class HideDialogTask implements Runnable
{
  private ProgressDialog dlg;

  HideDialogTask( ProgressDialog dlg )
  {
    this.dlg = dlg;
  }

  @Override
  public final void run()
  {
    dlg.setVisible( false );
    dlg.setHidden( true );
    dlg.dispose();
  }
}
