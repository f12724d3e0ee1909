/*
 * Transmits a list of items over one shared server connection and session, and collects the
 * server's answers in receipts. For each item it starts a listener and a monitor, prepares the
 * item and exchanges its file header. It then sends the header, the trailer and any signed parts,
 * and reacts to incoming packets. Data packets stream content from an offset, receipts and error
 * codes are recorded, and an end packet moves on to the next item. Failures are wrapped with the
 * index reached, and the monitor and connection are closed on every exit.
 */
package serpro.receitanet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Classe que controla a transmissão de fato.
 */
public final class TransmissionController
{
  private Session session;

  private ServerConnection connection;

  private List items;

  private String sessionId;

  /**
   * Holds answers in arrival order: the code of each error packet, each receipt, and null for a
   * receipt packet that carries none.
   */
  private List receipts;

  /**
   * Copied by value into each FileHeaderExchange when it is built, so cancel() only affects
   * exchanges created afterwards.
   */
  private boolean cancelled = false;

  public TransmissionController( List items )
  {
    this.items = items;
    this.receipts = new ArrayList();
  }

  public final void transmit()
  {
    MonitorProgresso monitor = null;
    // Counts items while sending. From the first receipt onward it restarts at 0 and counts
    // receipts instead. It is also the index attached to any thrown error.
    int index = -1;
    boolean receiptInitialized = false;
    try
    {
      for( Iterator it = items.iterator(); it.hasNext(); )
      {
        index++;
        TransmissionItem item = ( TransmissionItem ) it.next();
        ProgressListener listener = TransmissionProgressDialog.create( item.getWindow() );
        if( items.size() > 1 && listener instanceof TransmissionProgressDialog )
        {
          ( ( TransmissionProgressDialog ) listener ).setPosition( index + 1, items.size() );
        }
        monitor = MonitorProgresso.criar( item.getWindow(), listener );
        monitor.start();
        item.prepare();

        String environment = item.getEnvironment();
        int port = item.getPort();

        // A conexão é aberta uma única vez para todos os itens
        if( connection == null )
        {
          try
          {
            // With no environment, the error names the build. A failure to connect becomes a
            // ConnectionException.
            if( environment != null )
            {
              connection = ServerConnection.conectar( environment, port );
            }
            else
            {
              throw new ErroGenerico( "transmissao.erro.ambiente_inexistente", new String[]{Configuracao
                  .obter( "build.nome" )}, null );
            }
          }
          catch( IOException e )
          {
            throw new ConnectionException( "transmissao.erro.conexao", e );
          }
        }

        sessionId = connection.getSessionId();

        if( session == null )
        {
          session = new Session( connection );
        }

        checkCancelled( monitor );

        listener.onConnected();

        // The last argument is the number of items still following this one, for example 3 - 2 - 1
        // = 0 for the last of three.
        FileHeaderExchange hx = new FileHeaderExchange( connection, sessionId, item, cancelled, items.size() - index - 1 );
        hx.exchange();

        // Header and trailer are sent only when the exchange reported no error, and they go
        // through the same chunk-copying path as file content.
        if( !hx.hasError() )
        {
          // Envia o cabeçalho e o trailler.
          sendBytes( hx.getHeaderBytes() );
          sendBytes( hx.getTrailerBytes() );
        }

        // Envia cada parte do item, se houver.
        if( item.hasParts() )
        {
          AssinaturaDigital[] parts = item.getParts();
          for( int i = 0; i < parts.length; i++ )
          {
            AssinaturaDigital part = parts[i];
            PartSender ps = new PartSender( connection, part );
            ps.send();
          }
        }

        boolean errorSendingFile = false;
        int totalReceipts = 0;

        // Prepara para receber a resposta
        do
        {
          // Cancellation is checked before blocking on the next packet and again after the packet
          // arrives, so a cancel made while waiting is seen before the packet is acted on.
          checkCancelled( monitor );
          listener.showWaitingForResponse();
          Packet packet = session.receive();
          listener.onConnected();
          checkCancelled( monitor );

          if( packet instanceof DataPacket )
          {
            errorSendingFile = false;
            // A server-side cancel during the copy marks the send as failed. The loop then keeps
            // waiting for further packets.
            if( !sendContent( item, packet, monitor ) )
            {
              // Houve um erro no envio
              errorSendingFile = true;
            }
            continue;
          }
          else if( packet instanceof ErrorPacket )
          {
            ErrorPacket epk = ( ErrorPacket ) packet;
            // Records the code and lets the packet act on the item. A fatal code is thrown with
            // its description; otherwise transmit returns without the remaining items.
            receipts.add( epk.getCode() );
            epk.handle( item );
            if( epk.isFatal() )
            {
              throw new ErroGenerico( "transmissao.erro.servidor", new String[]{String.valueOf( epk.getCode() )}, null ).detalhe( "O código de erro informado pelo servidor do Receitanet é " + epk.getDescription() + "." );
            }
            return;
          }
          else if( packet instanceof EndPacket )
          {
            // Finishes this item's monitor and breaks out to the next item, unless the last data
            // send was cut short, in which case it throws.
            if( monitor != null )
            {
              monitor.finish();
            }
            // Se houve erro no envio, a transmissão não foi concluída
            if( errorSendingFile )
            {
              throw new ErroGenerico( "controle.erro.transmissao" );
            }
            break;
          }
          else if( packet instanceof AbortPacket )
          {
            return;
          }
          else if( packet instanceof ReceiptPacket )
          {
            // A partir do primeiro recibo o índice passa a contar os recibos recebidos
            if( !receiptInitialized )
            {
              index = 0;
              receiptInitialized = true;
            }

            TransmissionItem importacao = ( TransmissionItem ) items.get( index++ );

            ReceiptPacket pr = ( ReceiptPacket ) packet;
            if( pr.hasReceipt() )
            {
              receipts.add( pr.getReceipt() );
            }
            else
            {
              receipts.add( null );
            }
            ReceiptHandler handler = pr.createHandler( importacao );
            handler.process();
            if( pr.getRemaining() > 0 )
            {
              // The first receipt saying that more follow fixes the total. With 2 remaining, the
              // total is 3, progress is 1 and the listener shows 2/3. With 1 remaining next,
              // progress is 2 and the listener shows 3/3. A receipt with 0 remaining ends
              // transmit.
              if( totalReceipts == 0 )
              {
                totalReceipts = pr.getRemaining() + 1;
                monitor.setMaximo( totalReceipts );
              }
              int computedProgress = ( totalReceipts - pr.getRemaining() );
              listener.setReceiptProgress( computedProgress + 1, totalReceipts );
              monitor.setProgresso( computedProgress );
            }
            else
            {
              return;
            }
          }
        } while( true );
      }
    }
    catch( IOException ioe )
    {
      // Each failure is rethrown as an application error carrying the index reached.
      // ErroReceitanet passes through, changed only by having that index set.
      throw new ErroGenerico( "controle.erro.transmissao", ioe, index );
    }
    catch( InvalidPacketException ipe )
    {
      Logger.getLogger( "serpro.receitanet" ).severe( "Erro no protocolo, pacote inválido recebido." + ipe.getMessage() );
      throw new ErroGenerico( "controle.erro.transmissao", ipe, index );
    }
    catch( NoClassDefFoundError ne )
    {
      throw new ErroImplementacao( "controle.erro.integridade" );
    }
    catch( ErroReceitanet e )
    {
      e.setIndex( index );
      throw e;
    }
    catch( Exception e )
    {
      throw new ErroGenerico( "controle.erro.transmissao", e, index );
    }
    finally
    {
      try
      {
        // Runs after the early returns for errors, aborts and the last receipt as well. A failure
        // while closing is only logged.
        if( monitor != null )
        {
          monitor.finish();
        }
        if( connection != null )
        {
          connection.fechar();
        }
      }
      catch( IOException ioe )
      {
        Logger.getLogger( "serpro.receitanet" ).info( "Erro ao fechar conexão:" + ioe.getMessage() );
      }
    }
  }

  private static void checkCancelled( MonitorProgresso monitor )
  {
    if( monitor.foiCancelado() )
    {
      throw new CancelledException( "cancelamento.transmissao" );
    }
  }

  public final List getReceipts()
  {
    return receipts;
  }

  /**
   * Copia o stream do item para o stream de transmissão,
   * pulando bytes do arquivo até encontrar o INICIO informado pelo pacote recebido.
   * 
   * @return true se o conteudo foi copiado na integra, false caso contrario.
   */
  private boolean sendContent( TransmissionItem item, Packet packet, MonitorProgresso monitor ) throws IOException
  {
    // Progress is measured against the item's full size. The copy starts at the offset that the
    // data packet returns from getLength.
    monitor.setMaximo( item.getSize() );
    DataPacket dp = ( DataPacket ) packet;
    InputStream in = item.getStream();
    try
    {
      return copyStream( monitor, in, dp.getLength() );
    }
    finally
    {
      try
      {
        in.close();
      }
      catch( IOException e )
      {
      }
    }
  }

  private boolean copyStream( MonitorProgresso monitor, InputStream in, long start ) throws IOException
  {
    // skip may skip fewer bytes than asked, and any shortfall aborts with ErroImplementacao
    // instead of sending from another offset.
    if( start != in.skip( start ) )
    {
      throw new ErroImplementacao( "erro.fatal.retomada" );
    }

    // Counting starts at the offset. For example, start 65536 on a 100000-byte file sends one full
    // 32768-byte chunk, then a 1696-byte copy, and ends at 100000.
    long write = start;
    byte[] buf = new byte[32768];
    try
    {
      DigestUpdater du = new DigestUpdater( connection );
      while( true )
      {
        int read = in.read( buf );
        if( read == -1 )
        {
          break;
        }

        monitor.setProgresso( write );

        byte[] buffer = null;
        // A full buffer is passed as it is. A short read is copied into an exact-size array, so
        // only the bytes read are sent.
        if( read == 32768 )
        {
          buffer = buf;
        }
        else
        {
          buffer = new byte[read];
          System.arraycopy( buf, 0, buffer, 0, read );
        }

        du.update( buffer );
        write += buffer.length;

        // Checked after each chunk. A local cancel closes the connection and throws, while a
        // server cancel stops the copy and returns false.
        if( monitor.foiCancelado() )
        {
          connection.fechar();
          throw new CancelledException( "cancelamento.transmissao" );
        }
        else if( connection.isCancelledByServer() )
        {
          Logger.getLogger( "serpro.receitanet" ).info( "Servidor cancelou envio" );
          return false;
        }

      }
    }
    finally
    {
      in.close();
    }
    return true;
  }

  private void sendBytes( byte[] bytes ) throws IOException
  {
    copyStream( ProtocolConfig.getNullMonitor(), new ByteArrayInputStream( bytes ), 0 );
  }

  public final void cancel()
  {
    this.cancelled = true;
  }
}
