/*
 * Reads one message from the connection and decodes the payload after its command byte into the
 * matching Packet subclass.
 */
package serpro.receitanet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Lê os pacotes que o servidor envia numa conexão.
 */
final class Session
{
  private ServerConnection connection;

  Session( ServerConnection connection )
  {
    this.connection = connection;
  }

  final Packet receive() throws IOException, InvalidPacketException
  {
    byte[] message = connection.receber();
    // Offset 1 skips the command byte, so the stream holds only the payload; a payload shorter
    // than the fields makes the read calls throw EOFException.
    DataInputStream data = new DataInputStream( new ByteArrayInputStream( message, 1, message.length - 1 ) );
    switch( message[0] )
    {
      case ProtocolConfig.SOLICITACAO_DADOS:
        return new DataPacket( data.readLong() );
      case ProtocolConfig.FIM_ARQUIVO:
        return new EndPacket();
      case ProtocolConfig.ERRO:
        return new ErrorPacket( data.readInt(), data.readBoolean(), data.readUTF() );
      case ProtocolConfig.ABORTO:
        return new AbortPacket();
      case ProtocolConfig.RECIBO:
        return new ReceiptPacket( data.readInt(), data.readUTF() );
      default:
        // Any other command, including SESSAO and DESCRICAO_ACEITA, raises InvalidPacketException.
        throw new InvalidPacketException( "Comando " + message[0] );
    }
  }
}
