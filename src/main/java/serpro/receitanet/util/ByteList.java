/*
 * Keeps bytes in an array that starts at 1024 entries and grows on demand; clear only resets the
 * count, so capacity is kept for reuse.
 */
package serpro.receitanet.util;

import java.util.Arrays;

/**
 * Lista de bytes que cresce conforme a necessidade.
 */
public final class ByteList {

    private byte[] bytes = new byte[ 1024 ];

    private int tamanho;

    public int size() {
        return tamanho;
    }

    public byte get( final int indice ) {
        if( indice >= tamanho ) {
            throw new IndexOutOfBoundsException( String.valueOf( indice ) );
        }
        return bytes[ indice ];
    }

    public void clear() {
        tamanho = 0;
    }

    public void addAll( final byte[] novos ) {
        // Grows to double the capacity, or to exactly the needed size when one append exceeds
        // that: 1000 held plus 3000 new gives max(2048, 4000) = 4000.
        if( tamanho + novos.length > bytes.length ) {
            bytes = Arrays.copyOf( bytes, Math.max( bytes.length * 2, tamanho + novos.length ) );
        }
        System.arraycopy( novos, 0, bytes, tamanho, novos.length );
        tamanho += novos.length;
    }
}
