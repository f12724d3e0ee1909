/*
 * Tests ArquivoEntrada on files built by Declaracao. Reading must return the header and body
 * unchanged, stop before the signature lines and the R9 block, and give the MD5 of those bytes. It
 * must refuse bad CRCs, trailing or missing bytes, and names that are invalid or differ from the
 * header. Each case is told apart by its exception class and by the configured message for its
 * key.
 */
package serpro.receitanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

/**
 * As regras dos estados de leitura do arquivo de entrada.
 */
public class ArquivoEntradaTest
{
  private static final String NOME = "12345678.DEC";

  /**
   * Drains the stream one byte at a time and returns the count; validation errors are unchecked
   * ErroReceitanet thrown mid-read, while an IOException becomes a test failure.
   */
  private static int ler( byte[] arquivo, String nome )
  {
    ArquivoEntrada entrada = new ArquivoEntrada( new ByteArrayInputStream( arquivo ), nome, 12 );
    int lidos = 0;
    try
    {
      while( entrada.read() != -1 )
      {
        lidos++;
      }
    }
    catch( java.io.IOException e )
    {
      throw new AssertionError( e );
    }
    return lidos;
  }

  /**
   * Passes only if reading throws exactly the given class (a subclass does not match) and its
   * message is the configured text for the key.
   */
  private static void recusado( byte[] arquivo, String nome, Class erro, String chave )
  {
    try
    {
      ler( arquivo, nome );
      fail( "arquivo aceito" );
    }
    catch( ErroReceitanet e )
    {
      assertEquals( erro, e.getClass() );
      assertEquals( Configuracao.obter( chave ), e.getMessage() );
    }
  }

  @Test
  public void serveCabecalhoECorpoSemAlteracaoComSeuMd5() throws Exception
  {
    // Terminadores "\n" e "\r\n" passam como estão, e o MD5 é o do cabeçalho e do corpo.
    String corpo = "100000001 DADOS\n200000002 MAIS DADOS\r\nT9000000003\n";
    byte[] arquivo = Declaracao.montar( NOME, corpo, "ASSINATURA1", "ASSINATURA2" );
    // The expected length covers only the header and body, so the signature lines and the R9 block
    // must not be served.
    int tamanho = Declaracao.cabecalho( NOME, corpo ).length() + corpo.length();
    ArquivoEntrada entrada = new ArquivoEntrada( new ByteArrayInputStream( arquivo ), NOME, 12 );
    byte[] lidos = new byte[tamanho];
    for( int i = 0; i < tamanho; i++ )
    {
      lidos[i] = ( byte ) entrada.read();
    }
    // A second read past the end must also return -1.
    assertEquals( -1, entrada.read() );
    assertEquals( -1, entrada.read() );
    assertArrayEquals( Arrays.copyOf( arquivo, tamanho ), lidos );
    // The digest must match the MD5 of exactly the bytes that read returned.
    assertArrayEquals( MessageDigest.getInstance( "MD5" ).digest( lidos ), entrada.getDigest() );
  }

  @Test
  public void recusaCrcsErradosEFimForaDoLugar()
  {
    String corrompido = "msg.erro.arquivo_invalido.arquivo_corrompido";
    // The R9 CRC covers the body and the signature lines; the variants below edit the text without
    // redoing either CRC. Trailing bytes give ErroArquivoInvalido and truncation gives
    // ErroArquivoCorrompido, both with the same key.
    byte[] bom = Declaracao.montar( NOME, Declaracao.CORPO, "ASSINATURA" );
    // ISO-8859-1 maps each byte to one char, so editing the String and encoding it back changes
    // only the edited bytes.
    String texto = new String( bom, StandardCharsets.ISO_8859_1 );

    // corpo alterado depois de gravado o CRC do cabeçalho
    recusado( texto.replace( "MAIS DADOS", "MAIS DADOZ" ).getBytes( StandardCharsets.ISO_8859_1 ), NOME, ErroArquivoCorrompido.class, corrompido );
    // assinatura alterada: o CRC do bloco final não confere
    recusado( texto.replace( "ASSINATURA", "ASSINATURB" ).getBytes( StandardCharsets.ISO_8859_1 ), NOME, ErroArquivoCorrompido.class, corrompido );
    // um byte depois do bloco final
    recusado( ( texto + "x" ).getBytes( StandardCharsets.ISO_8859_1 ), NOME, ErroArquivoInvalido.class, corrompido );
    // o arquivo termina antes do bloco final
    recusado( texto.substring( 0, texto.indexOf( "R9" ) ).getBytes( StandardCharsets.ISO_8859_1 ), NOME, ErroArquivoCorrompido.class, corrompido );
    // e antes do fim do corpo
    recusado( texto.substring( 0, texto.indexOf( "T9" ) ).getBytes( StandardCharsets.ISO_8859_1 ), NOME, ErroArquivoCorrompido.class, corrompido );
  }

  @Test
  public void recusaNomeCurtoOuDiferenteDoCabecalho()
  {
    byte[] bom = Declaracao.montar( NOME, Declaracao.CORPO );
    // 1234.DEC is refused as an invalid name, while 87654321.DEC is accepted as a name but differs
    // from the one written in the header.
    recusado( bom, "1234.DEC", ErroArquivoInvalido.class, "msg.erro.arquivo_invalido.nome_invalido" );
    recusado( bom, "87654321.DEC", ErroArquivoInvalido.class, "msg.erro.arquivo_invalido.nome_divergente" );
    // The lower-case extension is accepted, and every byte is read except the 14-byte R9 line.
    assertEquals( bom.length - "R90000000000\r\n".length(), ler( bom, "12345678.dec" ) );
  }

  @Test
  public void leNomeComMenosDeOitoAntesDoPonto()
  {
    // Four characters before the dot, as in the refused 1234.DEC, yet this name is read in full up
    // to the R9 line.
    byte[] arquivo = Declaracao.montar( "1234.DECLARA", Declaracao.CORPO );
    assertEquals( arquivo.length - "R90000000000\r\n".length(), ler( arquivo, "1234.DECLARA" ) );
  }
}
