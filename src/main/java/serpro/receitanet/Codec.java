package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import jsignnet.aplicacao.JSignNet;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Responsável por encriptar/decriptar os dados de comunicação.
 */
public final class Codec {
    static {
        // Registers Bouncy Castle when the class loads. The RSA methods ask for provider "BC" by
        // name and would get NoSuchProviderException without it. The AES methods use SunJCE.
        Security.addProvider( new BouncyCastleProvider() );
    }

    /**
     * Obtém o vetor de inicialização, ou IV, exigido pelo AES. Este método sempre retorna o mesmo vetor de
     * inicialização para o mesmo objeto desta classe.
     */
    public final byte[] getIv() {
        // The IV is created on the first call and cached per instance, so the encrypting and
        // decrypting ciphers of one object share the same 16 bytes. Later calls must not
        // regenerate it.
        if( iv != null ) {
            return iv;
        } else {
            // usado o tamanho do bloco AES
            iv = new byte[16];
            // preenche o bloco com numeros aleatorios
            new SecureRandom().nextBytes( iv );
            return iv;
        }
    }

    /**
     * Obtém a chave AES deste objeto, a mesma para encriptar, decriptar e enviar ao servidor.
     */
    public final Key getChave() {
        if( chave == null ) {
            chave = getChaveAes();
        }
        return chave;
    }

    /**
     * Retorna uma chave AES de 128 bits. Fora de produção a mesma chave é reaproveitada.
     */
    public static Key getChaveAes() {
        // Outside production, the first key is kept in a static field and shared by every instance
        // and call. In production, each call generates a new key, which getChave keeps per object.
        if( !Configuracao.obterBooleano("build.producao") && chaveAes != null ) {
            return chaveAes;
        } else {
            try {
                // guarda o algoritmo sem o modo, se houver
                String algoritmo;
                // Strips mode and padding from the transformation, so "AES/CBC/PKCS5Padding"
                // becomes "AES", the name KeyGenerator expects.
                int posSeparador = "AES/CBC/PKCS5Padding".indexOf('/');
                if( posSeparador != -1 ) {
                    algoritmo = "AES/CBC/PKCS5Padding".substring( 0, posSeparador );
                } else {
                    algoritmo = "AES/CBC/PKCS5Padding";
                }
                // gera uma chave AES de 128bits
                KeyGenerator kgen = KeyGenerator.getInstance( algoritmo, "SunJCE" );
                // 128 bits gives a 16-byte key.
                kgen.init( 128 );
                if( Configuracao.obterBooleano("build.producao") ) {
                    return kgen.generateKey();
                } else {
                    chaveAes = kgen.generateKey();
                    return chaveAes;
                }
            } catch( NoSuchAlgorithmException e ) {
                throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
            } catch( NoSuchProviderException e ) {
                throw new ErroAlgoritmo( "Biblioteca Bouncy Castle não foi encontrada.", e );
            }
        }
    }

    /**
     * The cipher is built on the first call and then reused. After doFinal it returns to its
     * initialized state, so every later call runs with the same key and IV. PKCS5 padding rounds
     * output up to the next multiple of 16, e.g. 20 bytes in gives 32 out, and 16 in gives 32.
     */
    public final byte[] criptografarAes( byte[] buffer ) {
        try {
            // inicializa sob demanda
            if( cifraEncriptar == null ) {
                // obtem uma cifra
                Cipher cifra = Cipher.getInstance( "AES/CBC/PKCS5Padding", "SunJCE" );
                // obter o IV dinâmicamente
                AlgorithmParameterSpec spec = new IvParameterSpec( getIv() );
                // obter a chave gerada dinâmicamente
                Key chave = getChave();
                // cifra para encriptação
                cifra.init( Cipher.ENCRYPT_MODE, chave, spec );
                cifraEncriptar = cifra;
            }
            // faz a encriptação
            return cifraEncriptar.doFinal( buffer );
        } catch( NoSuchAlgorithmException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( NoSuchPaddingException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( InvalidKeyException e ) {
            throw new ErroAlgoritmo( "Chave criptográfica escolhida incorretamente.", e );
        } catch( IllegalStateException e ) {
            throw new ErroAlgoritmo( "Cifra criptográfica não inicializada.", e );
        } catch( IllegalBlockSizeException e ) {
            throw new ErroAlgoritmo( "Cifra não suporta dados do tamanho informado.", e );
        } catch( BadPaddingException e ) {
            throw new ErroAlgoritmo( "Cifra não suporta dados do tamanho informado.", e );
        } catch( NoSuchProviderException e ) {
            throw new ErroAlgoritmo( "Biblioteca Bouncy Castle não foi encontrada.", e );
        } catch( InvalidAlgorithmParameterException e ) {
            throw new ErroAlgoritmo( "Parâmetro de algoritmo criptográfico inválido.", e );
        }
    }

    /**
     * Input must be a multiple of 16 bytes, encrypted under the same key and IV. Otherwise
     * IllegalBlockSizeException or BadPaddingException surface as ErroAlgoritmo.
     */
    public final byte[] decriptarAes( byte[] buffer ) {
        try {
            // inicializa sob demanda
            if( cifraDecriptar == null ) {
                // obtem uma cifra
                Cipher cifra = Cipher.getInstance( "AES/CBC/PKCS5Padding", "SunJCE" );
                // obter o IV dinâmicamente
                AlgorithmParameterSpec spec = new IvParameterSpec( getIv() );
                // obter a chave gerada dinâmicamente
                Key chave = getChave();
                // cifra para decriptação
                cifra.init( Cipher.DECRYPT_MODE, chave, spec );
                cifraDecriptar = cifra;
            }
            // faz a decriptação
            return cifraDecriptar.doFinal( buffer );
        } catch( NoSuchAlgorithmException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( NoSuchPaddingException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( InvalidKeyException e ) {
            throw new ErroAlgoritmo( "Chave criptográfica escolhida incorretamente.", e );
        } catch( IllegalStateException e ) {
            throw new ErroAlgoritmo( "Cifra criptográfica não inicializada.", e );
        } catch( IllegalBlockSizeException e ) {
            throw new ErroAlgoritmo( "Cifra não suporta dados do tamanho informado.", e );
        } catch( BadPaddingException e ) {
            throw new ErroAlgoritmo( "Cifra não suporta dados do tamanho informado.", e );
        } catch( NoSuchProviderException e ) {
            throw new ErroAlgoritmo( "Biblioteca Bouncy Castle não foi encontrada.", e );
        } catch( InvalidAlgorithmParameterException e ) {
            throw new ErroAlgoritmo( "Parâmetro de algoritmo criptográfico inválido.", e );
        }
    }

    /**
     * Criptografa os dados com RSA usando a chave informada.
     */
    public static byte[] criptografarRsa( byte[] buffer, Key chave ) {
        // Uses a new cipher per call, so it keeps no state between calls. With PKCS#1 v1.5 padding
        // the input can be at most the key length in bytes minus 11, e.g. 245 bytes for a 2048-bit
        // key.
        try {
            // obtem uma cifra
            Cipher cifra = Cipher.getInstance( "RSA/NONE/PKCS1Padding", "BC" );
            // cifra para encriptação
            cifra.init( Cipher.ENCRYPT_MODE, chave );
            // faz a encriptação
            return cifra.doFinal( buffer );
        } catch( NoSuchAlgorithmException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( NoSuchPaddingException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( InvalidKeyException e ) {
            throw new ErroAlgoritmo( "Chave criptográfica escolhida incorretamente.", e );
        } catch( IllegalStateException e ) {
            throw new ErroAlgoritmo( "Cifra criptográfica não inicializada.", e );
        } catch( IllegalBlockSizeException e ) {
            throw new ErroAlgoritmo( "Cifra não suporta dados do tamanho informado.", e );
        } catch( BadPaddingException e ) {
            throw new ErroAlgoritmo( "Cifra não suporta dados do tamanho informado.", e );
        } catch( NoSuchProviderException e ) {
            throw new ErroAlgoritmo( "Biblioteca Bouncy Castle não foi encontrada.", e );
        }
    }

    public static byte[] decriptarRsa( byte[] buffer, Key chave ) {
        try {
            // obtem uma cifra
            Cipher cifra = Cipher.getInstance( "RSA/NONE/PKCS1Padding", "BC" );
            // cifra para decriptação
            cifra.init( Cipher.DECRYPT_MODE, chave );
            // faz a decriptação
            return cifra.doFinal( buffer );
        } catch( NoSuchAlgorithmException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( NoSuchPaddingException e ) {
            throw new ErroAlgoritmo( "Máquina Java inadequada. Não possui criptografia desejada.", e );
        } catch( InvalidKeyException e ) {
            throw new ErroAlgoritmo( "Chave criptográfica escolhida incorretamente.", e );
        } catch( IllegalStateException e ) {
            throw new ErroAlgoritmo( "Cifra criptográfica não inicializada.", e );
        } catch( IllegalBlockSizeException e ) {
            throw new ErroAlgoritmo( "Cifra não suporta dados do tamanho informado.", e );
        } catch( BadPaddingException e ) {
            // Unlike the other failures, bad padding on decryption is reported as a transmission
            // error with a localized key. It occurs when the received bytes do not match the key.
            throw new ErroGenerico( "controle.erro.transmissao", e ).detalhe( "Cifra não suporta dados do tamanho informado." );
        } catch( NoSuchProviderException e ) {
            throw new ErroAlgoritmo( "Biblioteca Bouncy Castle não foi encontrada.", e );
        }
    }

    private byte[] iv;
    private Key chave;
    private Cipher cifraEncriptar;
    private Cipher cifraDecriptar;
    // chave AES reaproveitada fora de producao
    private static Key chaveAes;
    /**
     * Once loaded, the key stays cached for the life of the class.
     */
    private static PublicKey chavePublica;

    // obtem a chave publica do certificado do servidor de forma lazy
    public static PublicKey getChavePublica() {
        // This check takes no lock; the synchronized loader checks again, so concurrent first
        // calls load the key only once.
        if( chavePublica == null ) {
            carregarChavePublica();
        }
        return chavePublica;
    }

    // carrega a chave publica
    private static synchronized void carregarChavePublica() {
        // Re-checked under the lock because another thread may have loaded the key while this one
        // waited.
        if( chavePublica == null ) {
            try {
                File file = ServidorSsl.getArquivoCacerts();
                Map<String, X509CertificadoWrapper> certificados = JSignNet.getLeitorCertificados().getCertificadosConfiaveisJKS( file, Configuracao
                        .obter( "keystore.senha" ).toCharArray() );
                // alterou o certificado do servidor?
                if( certificados.size() != 1 ) {
                    // The keystore must hold exactly one entry; zero or several is treated as
                    // corruption and is fatal. The public key is taken from the first certificate
                    // of that entry's chain.
                    throw new ErroImplementacao( "erro.fatal.certificado_servidor" ).detalhe( "Certificado local corrompido." );
                }
                // pega o primeiro e unico
                X509CertificadoWrapper cert = certificados.values().iterator().next();
                // obtem a chave publica do certificado do servidor
                chavePublica = cert.getCadeiaCertificados()[ 0 ].getPublicKey();
                return;
            } catch( IOException e ) {
                // Read failures are logged and rethrown as a fatal error. chavePublica stays null,
                // so the next call tries again.
                Logger.getLogger( "serpro.receitanet" ).info( "Erro ao ler certificado local." + e );
                throw new ErroImplementacao( "erro.fatal.certificado_servidor", e )
                        .detalhe( "Certificado local corrompido ou indisponível." );
            } catch( JSignException e ) {
                Logger.getLogger( "serpro.receitanet" ).info( "Erro ao ler certificado local." + e );
                throw new ErroImplementacao( "erro.fatal.certificado_servidor", e )
                        .detalhe( "Certificado local corrompido ou indisponível." );
            }
        }
    }
}
