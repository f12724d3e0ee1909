package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jsignnet.aplicacao.Hash;

import serpro.receitanet.util.Conversoes;
import serpro.receitanet.util.PrefixInputStream;

/**
 * Uma declaração a transmitir: o arquivo, conferido por ArquivoEntrada, e suas assinaturas.
 */
public final class TransmissionItem
{
  /**
   * Posição, na primeira linha, do campo de 10 dígitos com o CRC do corpo.
   */
  private static final int OFFSET_CRC = 12;

  /**
   * May be null, as when started from ControleReceitanet.
   */
  private Window window;

  private File arquivo;

  /** Tamanho do cabeçalho e do corpo, que são os bytes transmitidos. */
  private long size;

  private byte[] md5;

  private byte[] headerBytes;

  private byte[] trailerBytes;

  /**
   * Starts out empty, so hasParts is false until prepare finds or creates a signature.
   */
  private AssinaturaDigital[] parts = new AssinaturaDigital[0];

  public TransmissionItem( Window window, File arquivo )
  {
    this.window = window;
    this.arquivo = arquivo;
  }

  /**
   * Confere o arquivo inteiro, lê e verifica suas assinaturas ou, sem assinatura, oferece
   * assiná-lo. Um arquivo inválido é recusado antes que qualquer byte seja transmitido.
   */
  public final void prepare() throws IOException
  {
    ArquivoEntrada entrada = ( ArquivoEntrada ) getStream();
    try
    {
      size = 0;
      // ArquivoEntrada yields only the header and body, so size stops at the first signature line.
      while( entrada.read() != -1 )
      {
        size++;
      }
      // The digest is taken only after the stream has been read to its end.
      md5 = entrada.getDigest();
    }
    finally
    {
      entrada.close();
    }

    // O rodapé: linhas de assinatura e o bloco final, já conferidos acima.
    List assinaturas = new ArrayList();
    RandomAccessFile raf = new RandomAccessFile( arquivo, "r" );
    try
    {
      // RandomAccessFile.readLine maps each byte to one char and drops the terminator.
      headerBytes = Conversoes.bytesFromString( raf.readLine() );
      // The footer starts at size, the first byte after the body.
      raf.seek( size );
      AssinaturaDigital anterior = null;
      long inicio = size;
      String linha = raf.readLine();
      while( !linha.startsWith( "R9" ) )
      {
        long proxima = raf.getFilePointer();
        // The range covers the line's first through last byte, without the terminator. For
        // example, 100 chars at offset 5000 give 5000..5099.
        AssinaturaDigital assinatura = new AssinaturaDigital( raf, inicio, inicio + linha.length() - 1 );
        // Cada assinatura aponta a verificada antes dela, que compartilha o digest calculado.
        assinatura.setProxima( anterior );
        anterior = assinatura;
        assinaturas.add( assinatura );
        // Seeking back to proxima makes the next line start right after this one, wherever the
        // constructor left raf.
        raf.seek( proxima );
        inicio = proxima;
        linha = raf.readLine();
      }
      trailerBytes = Conversoes.bytesFromString( linha );
    }
    finally
    {
      raf.close();
    }
    parts = ( AssinaturaDigital[] ) assinaturas.toArray( new AssinaturaDigital[0] );

    if( hasParts() )
    {
      MonitorProgresso monitor = Assinador.criarMonitorProgresso();
      monitor.definirMensagem( "Verificando assinaturas..." );
      try
      {
        for( int i = 0; i < parts.length; i++ )
        {
          // Every signature must verify, and the first failure rejects the whole file.
          if( !parts[i].verificar( arquivo, size, monitor ) )
          {
            throw new ErroAssinaturaDigital( "erro.assinatura.invalida" );
          }
        }
      }
      finally
      {
        // The progress dialog closes even when verification throws.
        monitor.finish();
      }
    }
    else
    {
      // The limit to size means only the header and body are signed, never the footer.
      InputStream corpo = new PrefixInputStream( new BufferedInputStream( new FileInputStream( arquivo ) ), size );
      byte[] assinatura = new Assinador( window ).assinarStream( corpo, Hash.SHA256 );
      // Sem certificado escolhido, o arquivo segue sem assinatura.
      if( assinatura != null )
      {
        parts = new AssinaturaDigital[]{new AssinaturaDigital( assinatura )};
      }
    }
  }

  /**
   * Um novo ArquivoEntrada sobre o cabeçalho e o corpo do arquivo.
   */
  public final InputStream getStream() throws IOException
  {
    return new ArquivoEntrada( new BufferedInputStream( new FileInputStream( arquivo ) ), arquivo.getName(), OFFSET_CRC );
  }

  public final Window getWindow()
  {
    return window;
  }

  public final File getArquivo()
  {
    return arquivo;
  }

  public final String getEnvironment()
  {
    return Configuracao.obter( "servidor.host" );
  }

  public final int getPort()
  {
    // A missing key makes parseInt throw NumberFormatException.
    return Integer.parseInt( Configuracao.obter( "servidor.porta" ) );
  }

  public final boolean hasParts()
  {
    return parts.length > 0;
  }

  public final AssinaturaDigital[] getParts()
  {
    return parts;
  }

  public final long getSize()
  {
    return size;
  }

  public final byte[] getMd5()
  {
    return md5;
  }

  /** A primeira linha do arquivo. */
  public final byte[] getHeaderBytes()
  {
    return headerBytes;
  }

  /** O bloco final do arquivo. */
  public final byte[] getTrailerBytes()
  {
    return trailerBytes;
  }
}
