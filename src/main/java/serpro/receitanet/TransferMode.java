/*
 * A fixed set of three transfer modes, listed in VALUES, each of which carries a single flag.
 */
package serpro.receitanet;

/**
 * Modos de transferência dos itens transmitidos.
 */
public final class TransferMode
{
  private static TransferMode DEFAULT = new TransferMode( false, false );

  private static TransferMode SECONDARY = new TransferMode( false, true );

  private static TransferMode PRIMARY = new TransferMode( true, false );

  private boolean enabled;

  static final TransferMode[] VALUES = new TransferMode[]{DEFAULT, SECONDARY, PRIMARY};

  private TransferMode( boolean primary, boolean secondary )
  {
    // The enabled flag comes only from the primary argument, so of the three modes only PRIMARY
    // reports isEnabled as true.
    this.enabled = primary;
  }

  public final boolean isEnabled()
  {
    return this.enabled;
  }
}
