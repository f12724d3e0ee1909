// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

import serpro.receitanet.MonitorProgresso;

/**
 * Algoritmos de hashing das assinaturas.
 */
public enum Hash {

    SHA256("SHA-256", NISTObjectIdentifiers.id_sha256);

    private static final int TAMANHO_BLOCO = 8192;

    private final String nomeJca;

    private final ASN1ObjectIdentifier oid;

    Hash(String nomeJca, ASN1ObjectIdentifier oid) {
        this.nomeJca = nomeJca;
        this.oid = oid;
    }

    /** OID do algoritmo. */
    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    /**
     * Calcula o digest de toda a entrada, informando o progresso ao monitor.
     * Fecha a entrada. Retorna null se o monitor foi cancelado.
     */
    public byte[] geraDigest(InputStream entrada, MonitorProgresso monitor)
            throws IOException, NoSuchAlgorithmException {
        try {
            MessageDigest digest = MessageDigest.getInstance(nomeJca);
            monitor.setMaximo(entrada.available());
            byte[] bloco = new byte[TAMANHO_BLOCO];
            long total = 0;
            int lidos;
            while ((lidos = entrada.read(bloco)) != -1) {
                digest.update(bloco, 0, lidos);
                total += lidos;
                monitor.setProgresso(total);
                if (monitor.foiCancelado()) {
                    return null;
                }
            }
            return digest.digest();
        } finally {
            entrada.close();
        }
    }
}
