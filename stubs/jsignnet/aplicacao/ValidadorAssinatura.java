// Stand-in for the signing library jsignnet used by serpro.receitanet; only the members the program calls.
package jsignnet.aplicacao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Lê e verifica assinaturas CMS destacadas em Base64.
 */
public class ValidadorAssinatura {

    ValidadorAssinatura() {
    }

    /**
     * Retorna o algoritmo de hashing do primeiro signatário.
     */
    public Hash getAlgoritmoAssinatura(byte[] assinatura) throws ErroAoLerAssinatura {
        Collection<SignerInformation> signatarios = ler(assinatura).getSignerInfos().getSigners();
        if (signatarios.isEmpty()) {
            throw new ErroAoLerAssinatura("Assinatura sem signatário.");
        }
        String oid = signatarios.iterator().next().getDigestAlgOID();
        for (Hash hash : Hash.values()) {
            if (hash.getOid().getId().equals(oid)) {
                return hash;
            }
        }
        throw new ErroAoLerAssinatura("Algoritmo de hashing desconhecido: " + oid);
    }

    /**
     * Verifica a assinatura contra o digest calculado antes. Retorna true só se todos os
     * signatários conferem e seu messageDigest é igual ao digest dado.
     */
    public boolean verificar(byte[] assinatura, byte[] digest) throws JSignException {
        try {
            CMSSignedData lida = ler(assinatura);
            Map<String, byte[]> hashes = new HashMap<>();
            for (SignerInformation signatario : lida.getSignerInfos().getSigners()) {
                hashes.put(signatario.getDigestAlgOID(), digest);
            }
            if (hashes.isEmpty()) {
                throw new JSignException("Assinatura sem signatário.");
            }
            CMSSignedData destacada = new CMSSignedData(hashes, lida.toASN1Structure());
            for (SignerInformation signatario : destacada.getSignerInfos().getSigners()) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certs = destacada.getCertificates()
                        .getMatches(signatario.getSID());
                if (certs.isEmpty()) {
                    throw new JSignException("Assinatura sem o certificado do signatário.");
                }
                AttributeTable atributos = signatario.getSignedAttributes();
                Attribute atributo = atributos == null ? null : atributos.get(CMSAttributes.messageDigest);
                if (atributo == null || !MessageDigest.isEqual(digest,
                        ASN1OctetString.getInstance(atributo.getAttrValues().getObjectAt(0)).getOctets())) {
                    return false;
                }
                try {
                    if (!signatario.verify(new JcaSimpleSignerInfoVerifierBuilder()
                            .build(certs.iterator().next()))) {
                        return false;
                    }
                } catch (CMSSignerDigestMismatchException | CMSVerifierCertificateNotValidException e) {
                    return false;
                }
            }
            return true;
        } catch (ErroAoLerAssinatura | CMSException | OperatorCreationException | CertificateException
                | IllegalArgumentException e) {
            throw new JSignException("Erro ao verificar a assinatura.", e);
        }
    }

    /** Decodifica o Base64 (sem espaços) e interpreta o SignedData. */
    private static CMSSignedData ler(byte[] assinatura) throws ErroAoLerAssinatura {
        if (assinatura == null) {
            throw new ErroAoLerAssinatura("Assinatura ausente.");
        }
        try {
            String texto = new String(assinatura, StandardCharsets.US_ASCII).replaceAll("\\s", "");
            return new CMSSignedData(Base64.getDecoder().decode(texto));
        } catch (CMSException | RuntimeException e) {
            throw new ErroAoLerAssinatura("Assinatura ilegível.", e);
        }
    }
}
