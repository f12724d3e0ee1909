/*
 * Holds an error the server reported, decoded by Session from an ERRO message, and logs it against
 * the item that was being transmitted.
 */
package serpro.receitanet;

/**
 * Um erro informado pelo servidor.
 */
final class ErrorPacket extends Packet
{
  private int code;

  private boolean fatal;

  private String description;

  ErrorPacket( int code, boolean fatal, String description )
  {
    this.code = code;
    this.fatal = fatal;
    this.description = description;
  }

  final int getCode()
  {
    return code;
  }

  final boolean isFatal()
  {
    return fatal;
  }

  final String getDescription()
  {
    return description;
  }

  /**
   * Registra o erro do item no log.
   */
  final void handle( TransmissionItem item )
  {
    // Logs at warning level only; the fatal flag is not consulted here.
    ControleReceitanet.logger.warning( "Servidor recusou " + item.getArquivo().getName() + ": erro " + code + ", " + description );
  }
}
