package serpro.receitanet;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;

import serpro.receitanet.util.PrefixInputStream;

/**
 * Monta declarações de teste: cabeçalho com o CRC do corpo, corpo até a linha T9, linhas de
 * assinatura e bloco final com o CRC do corpo e das assinaturas.
 */
final class Declaracao
{
  static final String CORPO = "100000001 DADOS DA DECLARACAO\r\n200000002 MAIS DADOS\r\nT9000000003\r\n";

  static String cabecalho( String nome, String corpo )
  {
    CRC32 crc = new CRC32();
    crc.update( corpo.getBytes( StandardCharsets.ISO_8859_1 ) );
    // The CRC is at most 4294967295, ten digits, so %010d always gives ten characters.
    return nome + String.format( "%010d", crc.getValue() ) + " CABECALHO\r\n";
  }

  /** Os bytes do arquivo inteiro. */
  static byte[] montar( String nome, String corpo, String... assinaturas )
  {
    // The final block's CRC runs over the body and then each signature line with its \r\n, in file
    // order. The header is left out.
    CRC32 crc = new CRC32();
    crc.update( corpo.getBytes( StandardCharsets.ISO_8859_1 ) );
    StringBuilder rodape = new StringBuilder();
    for( String assinatura : assinaturas )
    {
      crc.update( ( assinatura + "\r\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
      rodape.append( assinatura ).append( "\r\n" );
    }
    rodape.append( String.format( "R9%010d\r\n", crc.getValue() ) );
    // ISO-8859-1 keeps one byte per character, so character counts equal byte offsets in the file.
    return ( cabecalho( nome, corpo ) + corpo + rodape ).getBytes( StandardCharsets.ISO_8859_1 );
  }

  static File gravar( File pasta, String nome, String corpo, String... assinaturas ) throws Exception
  {
    File arquivo = new File( pasta, nome );
    Files.write( arquivo.toPath(), montar( nome, corpo, assinaturas ) );
    return arquivo;
  }

  /** Grava a declaração assinada pelo certificado de teste, como o Assinador do programa assina. */
  static File assinada( File pasta, String nome, String corpo ) throws Exception
  {
    File arquivo = gravar( pasta, nome, corpo );
    return gravar( pasta, nome, corpo, assinar( arquivo, corpo, "usuario.p12" ) );
  }

  static String assinar( File arquivo, String corpo, String certificado ) throws Exception
  {
    Assinador assinador = new Assinador( null );
    assinador.definirCertificado( new X509CertificadoWrapper( recurso( certificado ) ), "senha123".toCharArray() );
    // Header and body in characters equal their bytes, so the signature covers exactly the bytes
    // before the signature lines.
    long tamanho = cabecalho( arquivo.getName(), corpo ).length() + corpo.length();
    return new String( assinador.assinarStream( new PrefixInputStream( new FileInputStream( arquivo ), tamanho ), Hash.SHA256 ), StandardCharsets.US_ASCII );
  }

  static File recurso( String nome ) throws Exception
  {
    return new File( Declaracao.class.getClassLoader().getResource( nome ).toURI() );
  }

  /** Um corpo de muitas linhas, para transmissões de vários blocos. */
  static String corpoGrande( int linhas )
  {
    StringBuilder corpo = new StringBuilder();
    for( int i = 0; i < linhas; i++ )
    {
      // Each line is 9 + 21 + 60 + 2 = 92 characters, so 40000 lines give 3680000 bytes.
      corpo.append( String.format( "1%08d DADOS DA DECLARACAO %060d\r\n", i, i ) );
    }
    return corpo.append( "T9000000003\r\n" ).toString();
  }
}
