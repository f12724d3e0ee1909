package serpro.receitanet;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;
import jsignnet.gui.DialogoCertificados;

import serpro.receitanet.gui.BotaoAjuda;
import serpro.receitanet.gui.GerenciadorDialogos;
import serpro.receitanet.util.Imagem;

/**
 * Realiza a assinatura digital de dados providos por um InputStream.
 */
public class Assinador {
    
    /**
     * Parent of the progress monitor, the certificate dialog and the signing call; the constructor
     * allows only null, a JDialog or a JFrame.
     */
    private Window janelaPai;
    private X509CertificadoWrapper certificado;
    private char senha[];
    
    /**
     * Static and shared by every instance: it holds whichever certificate any instance used last.
     */
    private static X509CertificadoWrapper ultimoCertificado;
    /**
     * Parent of the message dialogs and of monitors from criarMonitorProgresso; it stays null
     * until setJanelaPadrao is called.
     */
    private static Window janelaPadrao;
    
    /**
     * Constrói um assinador com o diálogo de progresso como diálogo pai.
     * @param janelaPai A janela que será responsável pela janela de progresso.
     *                  Pode ser null.
     */
    public Assinador(final Window janelaPai) {
        // The certificate dialog can only be built with a JDialog or a JFrame, so any other Window
        // type is rejected here and not later in assinarHash.
        if (janelaPai != null && !JDialog.class.isInstance(janelaPai) &&
                !JFrame.class.isInstance(janelaPai)) {
            throw new IllegalArgumentException();
        }
        
        this.janelaPai = janelaPai;
    }
    
    /**
     * Gera a assinatura digital dos dados obtidos através da entrada
     * especificada.
     * A assinatura é computada pelo algoritmo dado. Se a implementação do
     * Java não fornecer o algoritmo especificado, uma mensagem de erro é dada
     * e o processo é cancelado.
     * @param algoritmo o algoritmo em que a assinatura será calculada.
     * @param entrada A entrada que alimentará o calculador da assinatura.
     */
    public final byte[] assinarStream(final InputStream entrada, final Hash
        algoritmo) {
        
        // This check is only true for null, so the message always ends in "null".
        if (algoritmo == null) {
            final String msg = "Algoritmo de hashing inválido:" + algoritmo;
            throw new IllegalArgumentException(msg);
        }
        
        final MonitorProgresso monitor;
        // The monitor is created before the try so that the finally block can always close it.
        monitor = MonitorProgresso.criar(janelaPai, "Assinando o arquivo");
        
        final byte[] hashBytes;
        try {
            monitor.definirMensagem("Preparando para assinar...");
            monitor.start();
            
            hashBytes = algoritmo.geraDigest(entrada, monitor);
            // A cancelled hash is turned into CancelledException here, so signing is never
            // attempted on a partial digest.
            if (monitor.foiCancelado()) {
                throw new CancelledException("cancelamento.processamento");
            }
            
        } catch (IOException erro) {
            throw new ErroAssinaturaDigital(erro).detalhe("Erro ao ler " +
                    "arquivo durante assinatura.");
        } catch (NoSuchAlgorithmException erro) {
            throw new ErroImplementacao("erro.imp.falta_algoritmo");
        } finally {
            // Runs on success, on error and on cancellation, so the progress window never stays
            // open.
            monitor.finish();
        }
        
        // Signing happens after the monitor is closed, so the certificate dialog is never stacked
        // over the progress window.
        return this.assinarHash(hashBytes, algoritmo);
    }
    
    /**
     * Assina o hash dado utilzaando o algoritmo dado. Se a implementação do
     * Java não fornecer o algoritmo especificado, uma mensagem de erro é dada
     * e o processo é cancelado.
     * @param hashBytes o hash a ser assinado.
     * @param algoritmo o algoritmo em que a assinatura será calculada.
     */
    public final byte[] assinarHash(final byte hashBytes[], final Hash
        algoritmo) {
        
        if (algoritmo == null) {
            final String msg = "Algoritmo de hashing inválido:" + algoritmo;
            throw new IllegalArgumentException(msg);
        }
        
        final X509CertificadoWrapper cert;
        
        try {
            
            // A certificate set through definirCertificado skips the selection dialog and uses the
            // stored password.
            if (this.certificado != null) {
                return this.assinarComCertificado(algoritmo, hashBytes,
                        this.senha, this.certificado);
            } else {
                final DialogoCertificados dialogo;
                // The cast matches the parent's type. A null parent takes the JFrame branch, so
                // the dialog gets no owner.
                if (JDialog.class.isInstance(this.janelaPai)) {
                    dialogo = new DialogoCertificados((JDialog)
                            this.janelaPai);
                } else if (this.janelaPai == null ||
                        JFrame.class.isInstance(this.janelaPai)) {
                    dialogo = new DialogoCertificados((JFrame)
                            this.janelaPai);
                } else {
                    // Unreachable after the constructor check; it would behave like a cancelled
                    // selection.
                    return null;
                }
                
                dialogo.setAjuda(new BotaoAjuda(
                        "ajuda.jsignnet.url", null, false),
                        Imagem.criar("serpro/receitanet/recursos/ajuda.png"));
                dialogo.setLogger(ControleReceitanet.logger);
                dialogo.setLogotipo(new JLabel(Imagem.criar(
                        "serpro/receitanet/recursos/receitanet-logo.png")));
                dialogo.setBotaoOk("Assinar", KeyEvent.VK_A);
                // Points the dialog at the configuration directory, which getDiretorioConfig
                // creates if it is missing.
                dialogo.setConfigurador(Assinador.getDiretorioConfig());
                GerenciadorDialogos.preparar(dialogo);
                // Blocks until the user picks a certificate or closes the dialog, so the dialog is
                // assumed to be modal.
                dialogo.setVisible(true);
                
                cert = dialogo.getCertificadoSelecionado();
                
                if (cert == null) {
                    /* Caso em que o usuário cancelou a escolha */
                    return null;
                }
                
                // The password is null here, since a certificate picked in the dialog has no
                // stored password.
                return this.assinarComCertificado(algoritmo, hashBytes,
                        null, cert);
            }
            
        } catch (JSignException erro) {
            // Library failures reach callers as ErroAssinaturaDigital; callers only need to handle
            // a null return for cancellation.
            throw new ErroAssinaturaDigital(erro);
        }
    }
    
    /**
     * Especifica o certificado usado para assinar, e a senha do mesmo.
     */
    public final void definirCertificado(final X509CertificadoWrapper cert,
            final char[] senha) {
        this.certificado = cert;
        this.senha = senha;
    }
    
    private byte[] assinarComCertificado(final Hash algoritmo,
            final byte hashBytes[], final char[] senha,
            final X509CertificadoWrapper cert) {
        
        // Recorded before signing, so it changes even if cert.assinar then fails.
        Assinador.ultimoCertificado = cert;
        return cert.assinar(algoritmo, hashBytes, senha,
                true, true, this.janelaPai);
    }
    
    /**
     * Retorna o último certificado usado por uma instância arbitrária para
     * assinar. Se nenhum certificado foi usado, o método retorna
     * {@code null}.
     */
    public static X509CertificadoWrapper getUltimoCertificado() {
        return Assinador.ultimoCertificado;
    }
    
    /**
     * Retorna o diretório de configuração onde arquivos de configuração serão
     * carregados e salvos. Não é garantido que o retorno do método represente
     * um diretório existente. Também não é garantido que o diretório seja
     * sempre o mesmo ou seja válido.
     */
    public static File getDiretorioConfig() {
        final String nomeDiretorio;
        // A name relative to the user's home; mkdirs failures are ignored, so the returned
        // directory may not exist.
        nomeDiretorio = Configuracao.obter("receitanet.config.dir");
        final File diretorio;
        diretorio = new File(System.getProperty("user.home"), nomeDiretorio);
        
        if (!diretorio.exists()) {
            diretorio.mkdirs();
        }
        
        return diretorio;
    }
    
    /**
     * Procura no diretório indicado pelas preferências do sistema um arquivo
     * de dado nome e retorna seu URL como uma {@code String}. Se o arquivo não
     * existe, ele é procurado no diretório de trabalho da aplicação.
     * @param nome O nome de uma entrada no arquivo de configuração que contenha
     *             o nome do arquivo procurado.
     * @throws FileNotFoundException Se o arquivo não existir em nenhum dos
     *         dois diretórios.
     * @throws MalformedURLException Se o URL não puder ser expresso como uma
     *         string.
     */
    public static String getUrlRecurso(final String nome) throws
            FileNotFoundException, MalformedURLException {
        
        final String nomeArquivo = Configuracao.obter(nome);
        // When no preference is found, the root is "", so the file name resolves against the
        // working directory.
        final File arquivo = new File(Assinador.getRaizPreferencias(),
                nomeArquivo);
        if (arquivo.exists()) {
            return arquivo.toURI().toURL().toExternalForm();
        }
        
        final File arquivoDir = new File(System.getProperty("user.dir"),
                nomeArquivo);
        if (arquivoDir.exists()) {
            return arquivoDir.toURI().toURL().toExternalForm();
        }
        
        // Only the second path tried is reported, even though both were checked.
        throw new FileNotFoundException(arquivoDir.getAbsolutePath());
    }
    
    /**
     * Retorna o local do arquivo de configuração de acordo com o registry.
     * Se a configuração não for encontrada, retorna uma string vazia. A string
     * retornada pode ser o caminho para um lugar que não existe.
     */
    private static String getRaizPreferencias() {
        try {
            
            final String systemRoot = Assinador.lerPreferencia("systemRoot");
            // An empty value, stored or not, means no system preference.
            if (!"".equals(systemRoot)) {
                return systemRoot;
            }
            
            return Assinador.lerPreferencia("userRoot");
        } catch (Exception erro) {
            try {
                return Assinador.lerPreferencia("userRoot");
            } catch (Exception erro2) {
                return "";
            }
        }
    }
    
    /**
     * Ler registry com o nome dado.
     * @param nome {@code "systemRoot"} ou {@code "userRoot"}.
     * @return A string do registry.
     */
    private static String lerPreferencia(final String nome)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Preferences is reached through reflection, so the code does not refer to java.util.prefs
        // at compile time.
        final Class preferenciasCls;
        preferenciasCls = Class.forName("java.util.prefs.Preferences");
        final Method raizM;
        raizM = preferenciasCls.getMethod(nome, null);
        // A null target is used because systemRoot and userRoot are static methods.
        final Object raiz = raizM.invoke(null, null);
        
        final Method nodeM;
        nodeM = preferenciasCls.getMethod("node", String.class);
        final Object serproNode = nodeM.invoke(raiz,
                "br/gov/serpro/receitanet");
        
        final Method getM;
        getM = preferenciasCls.getMethod("get", String.class, String.class);
        // Returns "" when the Path key is missing from the node.
        return (String) getM.invoke(serproNode, "Path", "");
    }
    
    /**
     * Mostra uma mensagem de erro a partir da chave da mensagem fornecida.
     */
    public static void mostrarErro(final String chaveMensagem) {
        // When this test flag is set, no dialog is shown, so tests run without blocking on a modal
        // window.
        if (Configuracao.obterBooleano("teste.nao_exibir_mensagens")) return;
        
        final String mensagem = GerenciadorDialogos.obterMensagem(chaveMensagem);
        JOptionPane.showMessageDialog(Assinador.janelaPadrao, mensagem,
                "Receitanet", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Mostra uma mensagem de erro a partir da chave da mensagem fornecida.
     */
    public static void mostrarErroAlt(final String chaveMensagem) {
        // Identical to mostrarErro.
        if (Configuracao.obterBooleano("teste.nao_exibir_mensagens")) return;
        
        final String mensagem = GerenciadorDialogos.obterMensagem(chaveMensagem);
        JOptionPane.showMessageDialog(Assinador.janelaPadrao, mensagem,
                "Receitanet", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Mostra uma mensagem de aviso a partir da chave da mensgem fornecida.
     */
    public static void mostrarAviso(final String chaveMensagem) {
        if (Configuracao.obterBooleano("teste.nao_exibir_mensagens")) return;
        
        final String mensagem = GerenciadorDialogos.obterMensagem(chaveMensagem);
        JOptionPane.showMessageDialog(Assinador.janelaPadrao, mensagem,
                "Receitanet", JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Mostra uma mensagem de informação a partir da chave da mensagem fornecida.
     */
    public static void mostrarInformacao(final String chaveMensagem) {
        if (Configuracao.obterBooleano("teste.nao_exibir_mensagens")) return;
        
        final String mensagem = GerenciadorDialogos.obterMensagem(chaveMensagem);
        JOptionPane.showMessageDialog(Assinador.janelaPadrao, mensagem,
                "Receitanet", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Cria um novo monitor de progresso de tarefa.
     */
    public static MonitorProgresso criarMonitorProgresso() {
        return MonitorProgresso.criar(Assinador.janelaPadrao);
    }
    
    /**
     * Altera o valor da janela padrão para este programa.
     */
    public static void setJanelaPadrao(final Window janela) {
        Assinador.janelaPadrao = janela;
    }
    
}
