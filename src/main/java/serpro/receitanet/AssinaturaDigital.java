/*
 * Holds one digital signature's bytes and the hash algorithm that the jsignnet signature validator
 * reports for them. The bytes come either from an inclusive byte range of a random-access file or
 * directly from a caller. Signatures can be chained through setProxima, so that verificar reuses a
 * digest already computed by a later signature in the chain with the same algorithm. Only when
 * none is found does it hash the input file up to the given end of the body. It then hands the
 * signature bytes and the digest to the validator.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

import jsignnet.aplicacao.Hash;
import jsignnet.aplicacao.JSignNet;
import jsignnet.aplicacao.ValidadorAssinatura;
import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

import serpro.receitanet.util.PrefixInputStream;

/**
 * Representa uma assinatura digital de uma declaração extraída do arquivo
 * de entrada.
 * Realiza a verificação da assinatura.
 */
public final class AssinaturaDigital {
    
    /**
     * Both positions are set only by the file constructor and stay 0 for signatures built from a
     * byte array.
     */
    private byte[] bytesAssinatura;
    private long posicaoInicio;
    private long posicaoFim;
    
    /** Algoritmo de hashing a ser usado na verificação da assinatura. */
    private Hash algoritmo;
    
    /** Digest calculado na verificação da assinatura. O cálculo é feito uma
     *  vez e o valor é reutilizado se necessário as várias assinaturas. */
    private byte[] digestCalculado;
    
    /**
     * Next signature in the chain that buscarDigestCompartilhado walks when looking for a reusable
     * digest.
     */
    private AssinaturaDigital proxima;
    
    private boolean lidaDoArquivo;
    
    
    /**
     * Lê a assinatura do arquivo entre as posições dadas.
     * @param arquivo o arquivo de entrada RAF.
     */
    public AssinaturaDigital(final RandomAccessFile arquivo,
            final long inicioAssinatura, final long fimAssinatura) {
        
        // Equal positions are accepted and describe a one-byte signature.
        if ((inicioAssinatura < 0L) || (fimAssinatura < 0L) ||
                ((fimAssinatura - inicioAssinatura) < 0L)) {
            throw new ErroAcionamento(Configuracao.obter("erro.acionamento"))
                    .detalhe("Posição inválida de assinatura digital (" +
                    inicioAssinatura + "," +
                    fimAssinatura + ").").sinalizar();
        }
        
        try {
            // The range includes both ends, so start 100 and end 227 give 128 bytes.
            final long tamanho = fimAssinatura - inicioAssinatura + 1L;
            this.bytesAssinatura = new byte[(int) tamanho];
            
            arquivo.seek(inicioAssinatura);
            
            final int bytesLidos;
            // A single read may return fewer bytes than requested, or -1 at end of file; both
            // cases fall below tamanho and are rejected next.
            bytesLidos = arquivo.read(this.bytesAssinatura);
            
            if (bytesLidos < tamanho) {
                throw new ErroImplementacao("msg.erro.leitura_assinatura")
                        .sinalizar().detalhe("Assinatura: Foram lidos " + bytesLidos +
                        " bytes e esperavam-se " + tamanho + " bytes.");
            }
            
            this.posicaoInicio = inicioAssinatura;
            this.posicaoFim = fimAssinatura;
            
            // The algorithm is identified from the signature bytes themselves, not from the file.
            this.algoritmo = JSignNet.getValidadorAssinatura()
                    .getAlgoritmoAssinatura(this.bytesAssinatura);
            
            this.lidaDoArquivo = true;
        } catch (IOException erro) {
            // Failures from seek or read are wrapped here.
            throw new ErroImplementacao("msg.erro.leitura_assinatura", erro);
        }
    }
    
    /**
     * Cria a assinatura a partir do valor dado (normalmente não obtido a
     * partir do arquivo de entrada).
     */
    public AssinaturaDigital(final byte[] assinatura) {
        try {
            this.algoritmo = JSignNet.getValidadorAssinatura()
                    .getAlgoritmoAssinatura(assinatura);
        } catch (ErroAoLerAssinatura erro) {
            throw new ErroAssinaturaDigital("erro.assinatura.digital", erro);
        }
        this.bytesAssinatura = assinatura;
        this.lidaDoArquivo = false;
    }
    
    public final boolean isLidaDoArquivo() {
        return this.lidaDoArquivo;
    }
    
    public static boolean todosMesmoAlgoritmo(
        final AssinaturaDigital[] assinaturas) {
        
        // The first element's algorithm becomes the reference that every later one must equal; an
        // empty array returns true.
        Hash algo = null;
        
        for (int i = 0; i < assinaturas.length; i++) {
            final AssinaturaDigital assinaturaAtual = assinaturas[i];
            
            if (algo == null) {
                algo = assinaturaAtual.algoritmo;
            }
            
            if (!algo.equals(assinaturaAtual.algoritmo)) {
                return false;
            }
        }
        
        return true;
    }
    
    public final byte[] getBytesAssinatura() {
        // A copy is returned so callers cannot alter the stored signature.
        return this.bytesAssinatura.clone();
    }
    
    public final long getPosicaoFim() {
        return this.posicaoFim;
    }
    
    public final long getPosicaoInicio() {
        return this.posicaoInicio;
    }
    
    public final void setProxima(final AssinaturaDigital prox) {
        this.proxima = prox;
    }
    
    /**
     * Starts at this signature, skips atual itself and any signature with a different algorithm,
     * and follows proxima until one matches. It returns that signature's digest, which is still
     * null if it was never verified; it also returns null at the end of the chain. In the chain
     * A(SHA-1) -> B(SHA-256) -> C(SHA-1), A reuses C's digest, while C finds nothing after it and
     * must compute its own.
     */
    private byte[] buscarDigestCompartilhado(final AssinaturaDigital atual) {
        AssinaturaDigital anterior = this;
        
        while ((anterior == atual) || !anterior.algoritmo.equals(
                atual.algoritmo)) {
            if (anterior.proxima == null) {
                return null;
            }
            
            anterior = anterior.proxima;
        }
        
        return anterior.digestCalculado;
    }
    
    public final boolean verificar(final File arquivoEntrada,
            final long posicaoFimCorpo, final MonitorProgresso monitor) {
        
        try {
            digestCalculado = buscarDigestCompartilhado(this);
            
            if (digestCalculado == null) {
                // The monitor is started only when the file actually has to be hashed.
                monitor.start();
                
                if (algoritmo == null) {
                    throw new UnsupportedOperationException("Algoritmo " +
                            "de hashing não disponível.");
                }
                
                /* Cria o hash */
                final InputStream entrada = new PrefixInputStream(
                        new BufferedInputStream(new FileInputStream(
                        arquivoEntrada)), posicaoFimCorpo);
                // The stream is closed in finally, so the file is released even when hashing
                // throws.
                try {
                    digestCalculado = algoritmo.geraDigest(entrada, monitor);
                } finally {
                    entrada.close();
                }
                
                /* O hash retorna nulo apenas quando foi cancelado. */
                if (digestCalculado == null) {
                    throw new CancelledException("cancelamento.verificacao" +
                            ".assinatura");
                }
            }
            final ValidadorAssinatura validador;
            validador = JSignNet.getValidadorAssinatura();
            // A false result means the signature does not match the digest; it is returned rather
            // than thrown.
            return validador.verificar(bytesAssinatura, digestCalculado);
            
        } catch (JSignException erro) {
            throw new ErroVerificacao("erro.verificacao_assinatura." +
                    "generico", erro).sinalizar();
        } catch (NoSuchAlgorithmException erro) {
            final String mensagem = "Algoritmo de hashing "
                    + algoritmo + " não disponível.";
            throw new UnsupportedOperationException(mensagem);
        } catch (IOException erro) {
            // The IOException is rethrown as is, without being declared or wrapped.
            throw AssinaturaDigital.<RuntimeException>relancar(erro);
        }
    }
    
    public final Hash getAlgoritmo() {
        return this.algoritmo;
    }
    
    public final byte[] getDigestCalculado() {
        // The digest stays null until verificar has computed or reused one.
        if (digestCalculado == null) {
            return null;
        }
        
        return digestCalculado.clone();
    }
    
    /**
     * Relança a exceção dada sem embrulhá-la, mesmo sendo verificada.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(
            final Throwable erro) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without a
        // throws clause.
        throw (T) erro;
    }
    
}
