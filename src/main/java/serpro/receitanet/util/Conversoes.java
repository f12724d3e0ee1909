package serpro.receitanet.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversões entre bytes, números e textos usadas no protocolo. Textos vão em ISO-8859-1 e
 * números em big-endian.
 */
public final class Conversoes {

    private Conversoes() {
    }

    public static byte[] bytesFromString( final String texto ) {
        return texto.getBytes( StandardCharsets.ISO_8859_1 );
    }

    public static String stringFromBytes( final byte[] bytes, final int inicio, final int tamanho ) {
        return new String( bytes, inicio, tamanho, StandardCharsets.ISO_8859_1 );
    }

    /**
     * Dois dígitos hexadecimais por byte, sem separador.
     */
    public static String hexStringFromBytes( final byte[] bytes ) {
        final StringBuffer sb = new StringBuffer();
        for( int i = 0; i < bytes.length; i++ ) {
            // The mask after the shift drops the sign bits copied from a negative byte, so 0xAB
            // gives "ab".
            sb.append( Character.forDigit( ( bytes[ i ] >> 4 ) & 0xf, 16 ) );
            sb.append( Character.forDigit( bytes[ i ] & 0xf, 16 ) );
        }
        return sb.toString();
    }

    /**
     * Lê tamanho bytes a partir de inicio como um número sem sinal.
     */
    public static long longFromBytes( final byte[] bytes, final int inicio, final int tamanho ) {
        long valor = 0;
        for( int i = inicio; i < inicio + tamanho; i++ ) {
            // Without & 0xff a negative byte would sign-extend over the bits already read. Bytes
            // 0x01, 0xFF give 511, and eight bytes with the top bit set come out negative.
            valor = ( valor << 8 ) | ( bytes[ i ] & 0xff );
        }
        return valor;
    }

    /**
     * Os 8 bytes do número.
     */
    public static byte[] bytesFromLong( final long valor ) {
        final byte[] bytes = new byte[ 8 ];
        for( int i = 0; i < 8; i++ ) {
            // Most significant byte first, so 10 gives seven zero bytes and then 0x0A.
            bytes[ i ] = (byte)( valor >> ( 56 - 8 * i ) );
        }
        return bytes;
    }
}
