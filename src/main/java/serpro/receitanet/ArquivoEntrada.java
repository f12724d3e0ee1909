package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Representa o arquivo de entrada do receitanet e permite iterar sobre os
 * dados do arquivo nas fases de processamento e assinatura.
 * Calcula o MD5 do arquivo.
 */
public final class ArquivoEntrada extends InputStream {

    InputStream entrada;
    
    /** O nome do arquivo de dados. */
    String nome;
    
    /**
     * State machine: header, then body, then footer; read() asks for the next state before every
     * byte.
     */
    private EstadoLeitura estado;
    
    /** Valor de CRC declarado no cabeçalho. */
    long crcDeclarado;

    /** MD5 dos bytes lidos, calculado ao fim da leitura. */
    private byte[] digest;

    /** Algoritmo de digest do arquivo de entrada. */
    private MessageDigest md5;


    /**
     * @param entradaArquivo A entrada a partir do arquivo.
     * @param offset A posição, na primeira linha do cabeçalho, do campo de
     *               10 dígitos com o CRC declarado.
     */
    public ArquivoEntrada(final InputStream entradaArquivo, final String nomeDado,
        final int offset) {
        
        if (entradaArquivo == null) {
            throw new NullPointerException();
        }
        
        if (nomeDado == null) {
            throw new NullPointerException();
        }
        
        // The header logic takes up to 8 characters before an extension; names shorter than 12
        // characters are rejected early.
        if (nomeDado.length() < 12) {
            throw new ErroArquivoInvalido("msg.erro.arquivo_invalido" +
                    ".nome_invalido").detalhe(nomeDado);
        }
        
        try {
            this.md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException erro) {
            throw new ErroAlgoritmo("erro.imp.falta_algoritmo.md5");
        }
        
        this.entrada = entradaArquivo;
        this.nome = nomeDado;
        
        this.estado = new EstadoCabecalho(this, offset);
    }
 
    /**
     * Lê um byte, passando ao próximo estado de leitura quando necessário.
     */
    public final int read() throws IOException {
        // The transition check must come before the read, so the CRC checks in proximoEstado run
        // at each boundary.
        this.estado = this.estado.proximoEstado();
        int byteLido = this.estado.lerByte();
        
        /* Atualiza o valor do hash */
        if (byteLido != -1) {
            this.md5.update((byte) byteLido);
        } else {
            // At end of stream a clone is digested, so md5 stays usable; repeated reads at end
            // keep returning the same digest.
            this.digest = copiarMd5().digest();
        }
        
        return byteLido;
    }
    
    public final int available() {
        return this.estado.disponiveis();
    }
    
    public final void close() {
        try {
            this.entrada.close();
        } catch (IOException erro) {
            // Passes the IOException through unchanged, even though close() here does not declare
            // it.
            throw ArquivoEntrada.<RuntimeException>relancar(erro);
        }
    }
    
    public final byte[] getDigest() {
        return this.digest;
    }
    
    public final MessageDigest copiarMd5() {
        try {
            return (MessageDigest) this.md5.clone();
        } catch (CloneNotSupportedException erro) {
            throw new ErroAlgoritmo(erro);
        }
    }
    
    /**
     * Relança a exceção dada sem embrulhá-la, mesmo sendo verificada.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(
            final Throwable erro) throws T {
        throw (T) erro;
    }
    
}
