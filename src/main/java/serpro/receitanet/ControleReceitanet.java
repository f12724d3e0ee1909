/*
 * Entry point that turns command-line paths, or files picked in a multi-select chooser, into
 * TransmissionItems and hands them all to one TransmissionController. If it throws an
 * ErroReceitanet, the message is shown with its detail, prefixed by the failing file's name when
 * the error's index falls inside the list. Otherwise one text block per receipt is shown. The
 * process exits with 0 on success or when the chooser is dismissed, and with 1 on error.
 */
package serpro.receitanet;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import serpro.receitanet.gui.GerenciadorDialogos;

/**
 * Início do programa: transmite as declarações dadas e mostra os recibos ou o erro.
 */
public final class ControleReceitanet {

    /**
     * Shared logger that ErroReceitanet.sinalizar and other classes also write to.
     */
    public static final Logger logger = Logger.getLogger( "serpro.receitanet" );

    private ControleReceitanet() {
    }

    /**
     * Os arquivos a transmitir vêm como argumentos; sem argumentos, o usuário os escolhe.
     */
    public static void main( final String[] args ) {
        File[] arquivos = new File[ args.length ];
        for( int i = 0; i < args.length; i++ ) {
            arquivos[ i ] = new File( args[ i ] );
        }
        // The chooser opens only when no arguments were given, and it starts in the working
        // directory.
        if( arquivos.length == 0 ) {
            final JFileChooser seletor = new JFileChooser( System.getProperty( "user.dir" ) );
            seletor.setMultiSelectionEnabled( true );
            if( seletor.showOpenDialog( null ) != JFileChooser.APPROVE_OPTION ) {
                System.exit( 0 );
            }
            arquivos = seletor.getSelectedFiles();
        }
        System.exit( transmitir( arquivos ) ? 0 : 1 );
    }

    /**
     * Transmite os arquivos numa só conexão e mostra o resultado. Retorna false se houve erro.
     */
    static boolean transmitir( final File[] arquivos ) {
        final List itens = new ArrayList();
        for( int i = 0; i < arquivos.length; i++ ) {
            // These items get a null parent window.
            itens.add( new TransmissionItem( null, arquivos[ i ] ) );
        }
        final TransmissionController controle = new TransmissionController( itens );
        try {
            controle.transmit();
        } catch( ErroReceitanet erro ) {
            String mensagem = erro.getMessage();
            if( erro.getDetalhe() != null ) {
                mensagem += "\n" + erro.getDetalhe();
            }
            // The index defaults to -1, so errors not tied to an item keep the bare message; with
            // files a.txt and b.txt and index 1, the text becomes "b.txt: message".
            if( erro.getIndex() >= 0 && erro.getIndex() < arquivos.length ) {
                mensagem = arquivos[ erro.getIndex() ].getName() + ": " + mensagem;
            }
            logger.log( Level.FINE, mensagem, erro );
            Assinador.mostrarErro( mensagem );
            return false;
        }
        final StringBuffer texto = new StringBuffer();
        for( Iterator it = controle.getReceipts().iterator(); it.hasNext(); ) {
            final Object resultado = it.next();
            // An Integer entry is formatted into the server-error text, null gives the
            // empty-receipt text, and anything else is appended as-is; a blank line follows each
            // entry.
            if( resultado instanceof Integer ) {
                texto.append( MessageFormat.format( GerenciadorDialogos.obterMensagem( "controle.erro.servidor" ), String.valueOf( resultado ) ) );
            } else if( resultado == null ) {
                texto.append( GerenciadorDialogos.obterMensagem( "controle.recibo.vazio" ) );
            } else {
                texto.append( resultado );
            }
            texto.append( "\n\n" );
        }
        Assinador.mostrarInformacao( texto.toString() );
        return true;
    }
}
