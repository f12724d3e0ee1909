/*
 * Button that listens to its own clicks and opens the address that Assinador.getUrlRecurso builds
 * from the configured key in the system browser. Any failure, whether in building the URI or in
 * the desktop call, is logged and then shown as a help-unavailable error.
 */
package serpro.receitanet.gui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JButton;

import serpro.receitanet.Assinador;
import serpro.receitanet.ControleReceitanet;

/**
 * Botão que abre a página de ajuda cujo arquivo está configurado na chave dada.
 */
public final class BotaoAjuda extends JButton implements ActionListener {

    private final String chave;

    public BotaoAjuda( final String chave, final String texto, final boolean focavel ) {
        super( texto );
        this.chave = chave;
        setFocusable( focavel );
        addActionListener( this );
    }

    public void actionPerformed( final ActionEvent evento ) {
        try {
            Desktop.getDesktop().browse( new URI( Assinador.getUrlRecurso( chave ) ) );
        } catch( Exception erro ) {
            ControleReceitanet.logger.info( "Ajuda indisponível: " + erro );
            Assinador.mostrarErro( "ajuda.erro.indisponivel" );
        }
    }
}
