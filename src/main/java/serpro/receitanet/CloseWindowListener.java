/*
 * Treats closing the progress dialog's window as a cancel request, setting the same flag as the
 * cancel button.
 */
package serpro.receitanet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CloseWindowListener extends WindowAdapter
{
  private ProgressDialog dlg;

  CloseWindowListener( ProgressDialog dlg )
  {
    this.dlg = dlg;
  }

  @Override
  public final void windowClosing( WindowEvent we )
  {
    dlg.cancelled = true;
  }
}
