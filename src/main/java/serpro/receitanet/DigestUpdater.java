package serpro.receitanet;

import java.io.IOException;

/**
 * Envia um bloco de dados, que o servidor acrescenta ao digest do arquivo.
 */
final class DigestUpdater
{
  private ServerConnection connection;

  DigestUpdater( ServerConnection connection )
  {
    this.connection = connection;
  }

  final void update( byte[] bytes ) throws IOException
  {
    // Data blocks always go through the compressed transport.
    connection.enviar( true, ProtocolConfig.DADOS, bytes );
  }
}
