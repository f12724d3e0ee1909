/*
 * Decrypts a framed stream and returns its plain bytes one at a time. Each frame is two length
 * bytes followed by that many encrypted bytes. The codec decrypts each frame into a buffer, and
 * reads drain that buffer before the next frame is fetched.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;

final class ChunkedInputStream extends FilterInputStream
{
  /**
   * Bytes decodificados a ser lidos do stream.
   */
  private ByteList buffer = new ByteList();

  /**
   * Posição do buffer a ser lida.
   */
  private int position = 0;

  private Codec codec;

  public ChunkedInputStream( InputStream in, Codec codec )
  {
    super( in );
    if( in == null || codec == null )
    {
      throw new NullPointerException();
    }
    this.codec = codec;
  }

  @Override
  public final int read() throws IOException
  {
    try
    {
      // When the buffer is used up, the next frame is loaded. An end of stream anywhere inside a
      // frame, header included, comes back as -1 rather than as an error.
      if( position == buffer.size() )
      {
        int high = 0;
        if( ( high = in.read() ) == -1 )
        {
          throw new EOFException();
        }
        int low = 0;
        if( ( low = in.read() ) == -1 )
        {
          throw new EOFException();
        }

        int size = ( int ) Conversoes.longFromBytes( new byte[]{( byte ) high, ( byte ) low}, 0, 2 );
        byte[] encoded = new byte[size];

        int total = 0;
        while( total < size )
        {
          int read = in.read( encoded, total, size - total );
          if( read == -1 )
          {
            throw new EOFException();
          }
          total += read;
        }

        buffer.clear();
        position = 0;
        buffer.addAll( codec.decriptarAes( encoded ) );
      }

      // Masking maps the signed byte to 0..255, which keeps -1 free to mean end of stream.
      return ( ( int ) buffer.get( position++ ) ) & 0xff;
    }
    catch( EOFException eof )
    {
      return -1;
    }
  }

  @Override
  public final int read( byte[] b, int off, int len ) throws IOException
  {
    // Loops over read(). With off 4 and len 10, an end after three bytes returns 3, and an end at
    // the first byte returns -1.
    for( int i = off; i < off + len; i++ )
    {
      int read = read();
      if( read == -1 && i == off )
      {
        return -1;
      }
      if( read == -1 )
      {
        return i - off;
      }
      b[i] = ( byte ) read;
    }
    return len;
  }
}
