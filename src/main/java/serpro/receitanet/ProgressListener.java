/*
 * Callbacks a transmission uses to report connection, transfer and receipt progress and to poll
 * for cancellation. NullProgressListener ignores them all, and ProgressDialog shows them in a
 * window.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

/**
 * Interface que ouve o progresso de uma transmissão.
 */
public interface ProgressListener
{
  boolean isCancelled();

  void showProgress();

  void hideProgress();

  void setMessage( String message );

  void showIndeterminate( String message );

  void disableCancel();

  void setProgressModel( BoundedRangeModel model );

  void setTitle( String title );

  void onConnected();

  void showWaitingForResponse();

  void setReceiptProgress( int computedProgress, int totalReceipts );
}
