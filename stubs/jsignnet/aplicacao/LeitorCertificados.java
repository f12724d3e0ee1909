// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.aplicacao;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Lê certificados de arquivos de chaves.
 */
public class LeitorCertificados {

    LeitorCertificados() {
    }

    /**
     * Retorna alias -> certificado de cada entrada de certificado confiável do arquivo JKS.
     */
    public Map<String, X509CertificadoWrapper> getCertificadosConfiaveisJKS(File arquivo, char[] senha)
            throws IOException, JSignException {
        try (InputStream entrada = new FileInputStream(arquivo)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(entrada, senha);
            Map<String, X509CertificadoWrapper> certificados = new LinkedHashMap<>();
            for (String alias : Collections.list(ks.aliases())) {
                if (!ks.isCertificateEntry(alias)) {
                    continue;
                }
                Certificate cert = ks.getCertificate(alias);
                if (!(cert instanceof X509Certificate)) {
                    throw new JSignException("Certificado não X.509: " + alias);
                }
                certificados.put(alias, new X509CertificadoWrapper(new X509Certificate[] {(X509Certificate) cert}));
            }
            return certificados;
        } catch (GeneralSecurityException e) {
            throw new JSignException("Erro ao ler o arquivo de certificados " + arquivo, e);
        }
    }
}
