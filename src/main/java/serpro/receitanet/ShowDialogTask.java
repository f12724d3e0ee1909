/*
 * Shows the progress dialog on the event thread unless a hide has already marked it hidden, so a
 * show that runs after a hide does nothing.
 */
package serpro.receitanet;

final class ShowDialogTask implements Runnable
{
  private ProgressDialog dlg;

  ShowDialogTask( ProgressDialog dlg )
  {
    this.dlg = dlg;
  }

  @Override
  public final void run()
  {
    if( !dlg.isHidden() )
    {
      dlg.setVisible( true );
      dlg.setHidden( false );
    }
  }
}
