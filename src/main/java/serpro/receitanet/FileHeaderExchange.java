/*
 * Builds the file description with DataOutputStream, sends it uncompressed as a DESCRICAO message
 * and records whether the reply was DESCRICAO_ACEITA. Size and MD5 come from the item, so prepare
 * must have run on it first.
 */
package serpro.receitanet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Envia a descrição do arquivo e lê a resposta do servidor. Uma descrição recusada é seguida de um
 * erro ou de um aborto, que a Session lê em seguida.
 */
final class FileHeaderExchange
{
  private ServerConnection connection;

  private String sessionId;

  private TransmissionItem item;

  private boolean cancelled;

  private int remaining;

  private boolean error;

  FileHeaderExchange( ServerConnection connection, String sessionId, TransmissionItem item, boolean cancelled, int remaining )
  {
    this.connection = connection;
    this.sessionId = sessionId;
    this.item = item;
    this.cancelled = cancelled;
    this.remaining = remaining;
  }

  final void exchange() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream( bytes );
    // Field order must match the server's decoding: session, name, size, MD5, remaining items,
    // cancelled flag, MAC.
    data.writeUTF( sessionId );
    data.writeUTF( item.getArquivo().getName() );
    data.writeLong( item.getSize() );
    data.write( item.getMd5() );
    data.writeInt( remaining );
    data.writeBoolean( cancelled );
    String mac = connection.getMac();
    // writeUTF cannot take null, so a missing MAC goes as an empty string.
    data.writeUTF( mac == null ? "" : mac );
    connection.enviar( false, ProtocolConfig.DESCRICAO, bytes.toByteArray() );
    // Only the reply's command byte is checked, and any value but DESCRICAO_ACEITA counts as an
    // error.
    error = connection.receber()[0] != ProtocolConfig.DESCRICAO_ACEITA;
  }

  final boolean hasError()
  {
    return error;
  }

  final byte[] getHeaderBytes()
  {
    return item.getHeaderBytes();
  }

  final byte[] getTrailerBytes()
  {
    return item.getTrailerBytes();
  }
}
