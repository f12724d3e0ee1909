// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import jsignnet.crypto.X509CertificadoWrapper;

/**
 * Diálogo modal para escolher um arquivo PKCS#12 da pasta de configuração.
 */
public class DialogoCertificados extends JDialog {

    private static final long serialVersionUID = 1L;

    private final DefaultListModel<X509CertificadoWrapper> modelo = new DefaultListModel<>();

    private final JList<X509CertificadoWrapper> lista = new JList<>(modelo);

    private final JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    private final JButton botaoOk = new JButton("OK");

    private JButton botaoAjuda;

    private JLabel logotipo;

    private transient Logger logger;

    private X509CertificadoWrapper selecionado;

    public DialogoCertificados(JDialog dono) {
        super(dono, "Certificados", Dialog.ModalityType.APPLICATION_MODAL);
        montar();
    }

    public DialogoCertificados(JFrame dono) {
        super(dono, "Certificados", Dialog.ModalityType.APPLICATION_MODAL);
        montar();
    }

    private void montar() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        lista.setName("listaCertificados");
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lista.setVisibleRowCount(8);
        lista.addListSelectionListener(e -> botaoOk.setEnabled(lista.getSelectedIndex() >= 0));
        JScrollPane rolagem = new JScrollPane(lista);
        rolagem.setBorder(BorderFactory.createTitledBorder("Selecione o certificado:"));

        botaoOk.setName("botaoOk");
        botaoOk.setEnabled(false);
        botaoOk.addActionListener(e -> confirmar());
        JButton botaoCancelar = new JButton("Cancelar");
        botaoCancelar.setName("botaoCancelar");
        botaoCancelar.addActionListener(e -> {
            selecionado = null;
            dispose();
        });
        botoes.add(botaoOk);
        botoes.add(botaoCancelar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(rolagem, BorderLayout.CENTER);
        getContentPane().add(botoes, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(botaoOk);
        pack();
    }

    private void confirmar() {
        selecionado = lista.getSelectedValue();
        if (selecionado == null) {
            return;
        }
        if (logger != null) {
            logger.log(Level.FINE, "Certificado escolhido: {0}", selecionado);
        }
        dispose();
    }

    /** Põe o ícone no botão de ajuda e o acrescenta aos botões. */
    public void setAjuda(JButton botao, Icon icone) {
        if (botaoAjuda != null) {
            botoes.remove(botaoAjuda);
        }
        botaoAjuda = botao;
        botao.setIcon(icone);
        botoes.add(botao, 0);
        pack();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /** Mostra o logotipo no topo. */
    public void setLogotipo(JLabel logotipo) {
        if (this.logotipo != null) {
            getContentPane().remove(this.logotipo);
        }
        this.logotipo = logotipo;
        getContentPane().add(logotipo, BorderLayout.NORTH);
        pack();
    }

    /** Texto e mnemônico do botão OK. */
    public void setBotaoOk(String texto, int mnemonico) {
        botaoOk.setText(texto);
        botaoOk.setMnemonic(mnemonico);
        pack();
    }

    /** Lista os arquivos PKCS#12 (*.p12, *.pfx) da pasta dada. */
    public void setConfigurador(File diretorio) {
        modelo.clear();
        File[] arquivos = diretorio == null ? null : diretorio.listFiles(arquivo -> {
            String nome = arquivo.getName().toLowerCase(Locale.ROOT);
            return arquivo.isFile() && (nome.endsWith(".p12") || nome.endsWith(".pfx"));
        });
        if (arquivos != null) {
            Arrays.sort(arquivos, Comparator.comparing(File::getName));
            for (File arquivo : arquivos) {
                modelo.addElement(new X509CertificadoWrapper(arquivo));
            }
        }
        if (logger != null) {
            logger.log(Level.INFO, "Certificados lidos de {0}: {1}",
                    new Object[] {diretorio, modelo.getSize()});
        }
        if (!modelo.isEmpty()) {
            lista.setSelectedIndex(0);
        }
        pack();
    }

    /** O certificado escolhido com OK; null se cancelado ou fechado. */
    public X509CertificadoWrapper getCertificadoSelecionado() {
        return selecionado;
    }
}
