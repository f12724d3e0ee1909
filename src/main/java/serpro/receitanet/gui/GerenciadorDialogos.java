package serpro.receitanet.gui;

import java.awt.Window;

import javax.swing.Icon;

import serpro.receitanet.Configuracao;
import serpro.receitanet.util.Imagem;

/**
 * Prepara os diálogos do programa e obtém seus textos e imagens da configuração.
 */
public final class GerenciadorDialogos {

    private GerenciadorDialogos() {
    }

    /**
     * Ajusta o tamanho do diálogo e o centraliza sobre a janela dona.
     */
    public static void preparar( final Window dialogo ) {
        // pack comes first because the centering uses the packed size.
        dialogo.pack();
        // A dialog without an owner is centered on the screen.
        dialogo.setLocationRelativeTo( dialogo.getOwner() );
    }

    /**
     * Retorna o texto configurado para a chave; sem texto, a própria chave.
     */
    public static String obterMensagem( final String chave ) {
        final String texto = Configuracao.obter( chave );
        return texto == null ? chave : texto;
    }

    /**
     * Retorna a imagem cujo recurso está configurado na chave.
     */
    public static Icon getIcon( final String chave ) {
        // The key names the resource path of the image, not the image itself.
        return Imagem.criar( Configuracao.obter( chave ) );
    }
}
