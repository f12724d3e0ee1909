/*
 * Shared do-nothing ProgressListener. Every callback is empty and isCancelled always returns
 * false, so a transmission run with it shows nothing and is never cancelled through it.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

/**
 * ProgressListener nulo que pode ser utilizado para não mostrar progresso.
 */
public final class NullProgressListener implements ProgressListener
{
  /**
   * The single shared instance, which the private constructor keeps the only one.
   */
  private static final ProgressListener INSTANCE = new NullProgressListener();

  public static ProgressListener getInstance()
  {
    return INSTANCE;
  }

  private NullProgressListener()
  {
  }

  @Override
  public final void showWaitingForResponse()
  {
  }

  @Override
  public final boolean isCancelled()
  {
    // Because this always returns false, cancel checks that consult this listener always pass.
    return false;
  }

  @Override
  public final void onConnected()
  {
  }

  @Override
  public final void showProgress()
  {
  }

  @Override
  public final void hideProgress()
  {
  }

  @Override
  public final void setProgressModel( BoundedRangeModel model )
  {
  }

  @Override
  public final void showIndeterminate( String message )
  {
  }

  @Override
  public final void disableCancel()
  {
  }

  @Override
  public final void setMessage( String message )
  {
  }

  @Override
  public final void setTitle( String title )
  {
  }

  @Override
  public final void setReceiptProgress( int computedProgress, int totalReceipts )
  {
  }
}
