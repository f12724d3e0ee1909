package serpro.receitanet.util;

import javax.swing.ImageIcon;

/**
 * Carrega as imagens do programa a partir do classpath.
 */
public final class Imagem {

    private Imagem() {
    }

    /**
     * Retorna o ícone do recurso dado.
     */
    public static ImageIcon criar( final String recurso ) {
        // The class loader resolves the path from the classpath root, not from this package.
        return new ImageIcon( Imagem.class.getClassLoader().getResource( recurso ) );
    }
}
