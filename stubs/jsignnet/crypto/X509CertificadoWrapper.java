// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.crypto;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.JSignException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificado X.509: uma cadeia confiável ou um arquivo PKCS#12 usado para assinar.
 */
public class X509CertificadoWrapper {

    private final File arquivoPkcs12;

    private X509Certificate[] cadeia;

    /** Cadeia de certificados (entrada confiável). */
    public X509CertificadoWrapper(X509Certificate[] cadeia) {
        this.arquivoPkcs12 = null;
        this.cadeia = cadeia.clone();
    }

    /** Arquivo PKCS#12 com a chave privada; carregado em {@link #assinar}. */
    public X509CertificadoWrapper(File arquivoPkcs12) {
        this.arquivoPkcs12 = arquivoPkcs12;
        this.cadeia = null;
    }

    /** A cadeia; num PKCS#12, null até ser carregado por {@link #assinar}. */
    public X509Certificate[] getCadeiaCertificados() {
        return cadeia == null ? null : cadeia.clone();
    }

    /**
     * Assina o digest já calculado e retorna a assinatura CMS destacada em Base64 (US-ASCII).
     * Sem senha, pede-a ao usuário; retorna null se ele cancelar.
     */
    public byte[] assinar(Hash algoritmo, byte[] hash, char[] senha, boolean incluirCertificado,
            boolean incluirCadeia, Window janela) throws JSignException {
        if (arquivoPkcs12 == null) {
            throw new JSignException("Certificado sem chave privada: " + this);
        }
        char[] senhaUsada = senha;
        if (senhaUsada == null) {
            senhaUsada = pedirSenha(janela);
            if (senhaUsada == null) {
                return null;
            }
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream entrada = new FileInputStream(arquivoPkcs12)) {
                ks.load(entrada, senhaUsada);
            }
            String aliasChave = null;
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(alias)) {
                    aliasChave = alias;
                    break;
                }
            }
            if (aliasChave == null) {
                throw new JSignException("Nenhuma chave privada em " + arquivoPkcs12.getName());
            }
            PrivateKey chave = (PrivateKey) ks.getKey(aliasChave, senhaUsada);
            Certificate[] certs = ks.getCertificateChain(aliasChave);
            X509Certificate[] lida = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                lida[i] = (X509Certificate) certs[i];
            }
            cadeia = lida;

            ContentSigner assinante = new JcaContentSignerBuilder("SHA256withRSA").build(chave);
            CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
            gerador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestPronto(algoritmo, hash))
                    .build(assinante, lida[0]));
            List<X509Certificate> incluidos = incluirCadeia ? Arrays.asList(lida)
                    : incluirCertificado ? Collections.singletonList(lida[0]) : Collections.emptyList();
            if (!incluidos.isEmpty()) {
                gerador.addCertificates(new JcaCertStore(incluidos));
            }
            CMSSignedData assinatura = gerador.generate(new CMSProcessableByteArray(new byte[0]), false);
            return Base64.getEncoder().encodeToString(assinatura.getEncoded("DER"))
                    .getBytes(StandardCharsets.US_ASCII);
        } catch (IOException | GeneralSecurityException | OperatorCreationException | CMSException
                | ClassCastException e) {
            throw new JSignException("Erro ao assinar com o certificado " + this, e);
        }
    }

    /** Nome do arquivo PKCS#12 ou sujeito do certificado. */
    @Override
    public String toString() {
        if (arquivoPkcs12 != null) {
            return arquivoPkcs12.getName();
        }
        return cadeia.length == 0 ? "" : cadeia[0].getSubjectX500Principal().getName();
    }

    private char[] pedirSenha(Window janela) {
        final JPasswordField campo = new JPasswordField(20);
        JOptionPane painel = new JOptionPane(
                new Object[] {"Senha do certificado " + arquivoPkcs12.getName() + ":", campo},
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialogo = painel.createDialog(janela, "Senha");
        // o foco vai ao campo, para que a senha possa ser digitada de imediato
        dialogo.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                campo.requestFocusInWindow();
            }
        });
        dialogo.setVisible(true);
        dialogo.dispose();
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(painel.getValue()) ? campo.getPassword() : null;
    }

    /** Fornece um calculador que devolve o digest já calculado, sem recalculá-lo. */
    private static DigestCalculatorProvider digestPronto(final Hash algoritmo, final byte[] hash) {
        return new DigestCalculatorProvider() {
            @Override
            public DigestCalculator get(final AlgorithmIdentifier id) throws OperatorCreationException {
                if (!algoritmo.getOid().equals(id.getAlgorithm())) {
                    throw new OperatorCreationException("Algoritmo inesperado: " + id.getAlgorithm());
                }
                return new DigestCalculator() {
                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return id;
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return OutputStream.nullOutputStream();
                    }

                    @Override
                    public byte[] getDigest() {
                        return hash.clone();
                    }
                };
            }
        };
    }
}
