package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import jsignnet.aplicacao.JSignNet;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Trust is pinned to the single certificate in the local cacerts file. The chain is not checked
 * against any issuer here.
 */
final class LocalTrustManager implements X509TrustManager {
    public void checkClientTrusted( X509Certificate[] chain, String authType ) {
        // nenhum cliente e verificado
    }

    /**
     * Aceita apenas o certificado do servidor guardado no arquivo cacerts local.
     */
    public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
        // Stays false unless the first certificate of the presented chain, the server's own,
        // equals the first certificate of the stored entry.
        boolean achouServer = false;
        try {
            File arquivoServer = ServidorSsl.getArquivoCacerts();
            Map<String, X509CertificadoWrapper> certs = JSignNet.getLeitorCertificados()
                    .getCertificadosConfiaveisJKS( arquivoServer, Configuracao.obter( "keystore.senha" ).toCharArray() );
            // alterou o certificado do servidor?
            if( certs.size() > 1 || certs.size() <= 0 ) {
                // Zero or several stored entries are rejected, just as in Codec.
                throw new CertificateException( "Certificado local corrompido." );
            } else {
                // An empty chain never sets achouServer, so it ends in "Servidor não foi
                // reconhecido.".
                // So o primeiro da cadeia e o do servidor; os seguintes sao de seus emissores.
                // pega o primeiro e unico
                X509CertificadoWrapper serverCert = certs.values().iterator().next();
                // aceita o certificado do servidor
                achouServer = chain.length > 0 && serverCert.getCadeiaCertificados()[ 0 ].equals( chain[ 0 ] );
            }
        } catch( IOException e ) {
            // Read failures become CertificateException, which aborts the handshake.
            Logger.getLogger( "serpro.receitanet" ).info( "Erro ao ler certificado local." + e );
            throw new CertificateException( "Certificado local corrompido ou indisponível." );
        } catch( JSignException e ) {
            Logger.getLogger( "serpro.receitanet" ).info( "Erro ao ler certificado local." + e );
            throw new CertificateException( "Certificado local corrompido ou indisponível." );
        }
        if( !achouServer ) {
            throw new CertificateException( "Servidor não foi reconhecido." );
        }
    }

    /**
     * An empty array advertises no acceptable issuer names.
     */
    public X509Certificate[] getAcceptedIssuers() {
        // nao confia em nenhum emissor.
        return new X509Certificate[ 0 ];
    }

}
