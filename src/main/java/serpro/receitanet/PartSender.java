/*
 * Sends one digital signature's bytes to the server as an ASSINATURA message.
 */
package serpro.receitanet;

import java.io.IOException;

/**
 * Envia uma assinatura digital do arquivo.
 */
final class PartSender
{
  private ServerConnection connection;

  private AssinaturaDigital part;

  PartSender( ServerConnection connection, AssinaturaDigital part )
  {
    this.connection = connection;
    this.part = part;
  }

  final void send() throws IOException
  {
    // false selects the simple transport rather than the compressed one.
    connection.enviar( false, ProtocolConfig.ASSINATURA, part.getBytesAssinatura() );
  }
}
