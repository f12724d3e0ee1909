/*
 * Swaps the progress bar's range model on the event thread, so values written to that model then
 * drive the bar.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

final class SetModelTask implements Runnable
{
  private BoundedRangeModel model;

  private ProgressDialog dlg;

  SetModelTask( ProgressDialog dlg, BoundedRangeModel model )
  {
    this.dlg = dlg;
    this.model = model;
  }

  @Override
  public final void run()
  {
    dlg.getProgressBar().setModel( model );
  }
}
