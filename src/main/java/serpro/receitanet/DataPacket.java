package serpro.receitanet;

/**
 * O servidor pede o conteúdo do arquivo a partir de uma posição.
 */
final class DataPacket extends Packet
{
  private long length;

  DataPacket( long length )
  {
    // The offset is stored as received, with no check against the file size.
    this.length = length;
  }

  /**
   * Quantos bytes do arquivo o servidor já tem, ou seja, a posição de onde o envio recomeça.
   */
  final long getLength()
  {
    return length;
  }
}
