/*
 * Carries one receipt text and the count of receipts still to come, decoded from a RECIBO message.
 */
package serpro.receitanet;

/**
 * Um recibo enviado pelo servidor e quantos recibos ainda faltam.
 */
final class ReceiptPacket extends Packet
{
  private int remaining;

  private String receipt;

  ReceiptPacket( int remaining, String receipt )
  {
    this.remaining = remaining;
    this.receipt = receipt;
  }

  final boolean hasReceipt()
  {
    // The server may send an empty text, which means no receipt.
    return receipt.length() > 0;
  }

  final String getReceipt()
  {
    return receipt;
  }

  final int getRemaining()
  {
    return remaining;
  }

  final ReceiptHandler createHandler( TransmissionItem item )
  {
    return new ReceiptHandler( item, receipt );
  }
}
