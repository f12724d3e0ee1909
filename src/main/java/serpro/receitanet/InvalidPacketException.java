package serpro.receitanet;

/**
 * O servidor enviou um pacote que o protocolo não prevê.
 */
public final class InvalidPacketException extends Exception
{
  /**
   * Unlike ErroReceitanet, this is a checked exception. The message carries the unexpected command
   * byte.
   */
  public InvalidPacketException( String message )
  {
    super( message );
  }
}
