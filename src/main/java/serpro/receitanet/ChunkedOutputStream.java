/*
 * Encrypts each array write as one frame, made of two length bytes followed by the encrypted
 * bytes, which is the layout ChunkedInputStream reads back.
 */
package serpro.receitanet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import serpro.receitanet.util.Conversoes;

public final class ChunkedOutputStream extends FilterOutputStream
{
  private Codec codec;

  public ChunkedOutputStream( OutputStream out, Codec codec )
  {
    super( out );
    if( out == null || codec == null )
    {
      throw new NullPointerException();
    }
    this.codec = codec;
  }

  @Override
  public final void write( int b )
  {
    // Single bytes are refused, so every frame comes from an array write.
    throw new UnsupportedOperationException( "You can't touch this!" );
  }

  @Override
  public final void write( byte[] b, int off, int len ) throws IOException
  {
    byte[] data = null;
    // A slice covering the whole array is encrypted as it is. Any other slice is first copied into
    // an exact-size array.
    if( len == b.length && off == 0 )
    {
      data = b;
    }
    else
    {
      data = new byte[len];
      System.arraycopy( b, off, data, 0, len );
    }
    b = codec.criptografarAes( data );
    byte[] value = Conversoes.bytesFromLong( b.length );
    // Only indexes 6 and 7 of the converted length are written, which are the two bytes the reader
    // decodes as the frame size.
    out.write( value[6] );
    out.write( value[7] );
    out.write( b );
  }
}
