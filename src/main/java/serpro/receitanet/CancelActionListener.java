/*
 * Sets the given progress dialog's cancelled flag when its cancel button fires, which is the flag
 * isCancelled reports.
 */
package serpro.receitanet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener
{
  private ProgressDialog dlg;

  CancelActionListener( ProgressDialog dlg )
  {
    this.dlg = dlg;
  }

  @Override
  public final void actionPerformed( ActionEvent ae )
  {
    dlg.cancelled = true;
  }
}
