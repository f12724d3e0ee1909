package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Grava o recibo ao lado da declaração, com o mesmo nome e a extensão REC.
 */
final class ReceiptHandler
{
  private TransmissionItem item;

  private String receipt;

  ReceiptHandler( TransmissionItem item, String receipt )
  {
    this.item = item;
    this.receipt = receipt;
  }

  final void process() throws IOException
  {
    // An empty receipt writes no file.
    if( receipt.length() == 0 )
    {
      return;
    }
    File arquivo = item.getArquivo();
    String nome = arquivo.getName();
    // The last dot cuts the extension: "decl.v1.txt" gives "decl.v1.REC", and "DECL" gives
    // "DECL.REC".
    int ponto = nome.lastIndexOf( '.' );
    // sem extensão, o nome inteiro
    if( ponto == -1 )
    {
      ponto = nome.length();
    }
    File recibo = new File( arquivo.getAbsoluteFile().getParentFile(), nome.substring( 0, ponto ) + ".REC" );
    // Files.write replaces any existing receipt, writing it as UTF-8.
    Files.write( recibo.toPath(), receipt.getBytes( StandardCharsets.UTF_8 ) );
  }
}
