package serpro.receitanet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Uma linha do arquivo de entrada: seus bytes sem o terminador e o terminador como foi
 * encontrado ("\r\n" ou "\n"). Depois de preparado, o bloco entrega bytes e terminador, sem
 * alteração, por lerByte.
 */
final class BlocoEntrada {

    /**
     * Line bytes without the terminator. The terminator is kept apart in sufixo so lerByte can
     * return it unchanged.
     */
    private final byte[] bytes;
    private final byte[] sufixo;
    private String nome;
    private int posicao;

    /**
     * Lê a próxima linha da entrada. Sem nada a ler, o arquivo está corrompido.
     */
    public BlocoEntrada(final InputStream entrada) {
        final ByteArrayOutputStream linha = new ByteArrayOutputStream();
        int lido;
        try {
            lido = entrada.read();
            if (lido == -1) {
                // An input with nothing at all to read is corrupt. A last line that has no '\n' is
                // still accepted, with an empty suffix.
                throw new ErroArquivoCorrompido("msg.erro.arquivo_invalido" +
                        ".arquivo_corrompido");
            }
            while (lido != -1 && lido != '\n') {
                linha.write(lido);
                lido = entrada.read();
            }
        } catch (IOException erro) {
            throw new ErroEntrada("msg.erro.leitura_arquivo", erro);
        }
        byte[] lidos = linha.toByteArray();
        if (lido == -1) {
            this.sufixo = new byte[0];
        } else if (lidos.length > 0 && lidos[lidos.length - 1] == '\r') {
            lidos = Arrays.copyOf(lidos, lidos.length - 1);
            this.sufixo = new byte[] {'\r', '\n'};
        } else {
            this.sufixo = new byte[] {'\n'};
        }
        this.bytes = lidos;
        // The block starts out exhausted, so terminou() is true until preparar or
        // prepararCabecalho moves the position back to 0.
        this.posicao = this.bytes.length + this.sufixo.length;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public byte[] getSufixo() {
        return this.sufixo;
    }

    public void setNome(final String nome) {
        this.nome = nome;
    }

    /**
     * Prepara o cabeçalho, que deve começar pelo nome do arquivo.
     */
    public void prepararCabecalho() {
        // setNome must be called first, because startsWith(null) throws NullPointerException. The
        // bytes are decoded with the platform charset.
        if (!new String(this.bytes).startsWith(this.nome)) {
            throw new ErroArquivoInvalido("msg.erro.arquivo_invalido" +
                    ".nome_divergente").detalhe(this.nome);
        }
        this.preparar();
    }

    public void preparar() {
        this.posicao = 0;
    }

    /**
     * There is no bounds check past the suffix, so callers must test terminou or disponiveis
     * first. The result is always 0..255.
     */
    public int lerByte() {
        final int indice = this.posicao++;
        if (indice < this.bytes.length) {
            return this.bytes[indice] & 0xff;
        }
        return this.sufixo[indice - this.bytes.length] & 0xff;
    }

    public boolean terminou() {
        return this.disponiveis() == 0;
    }

    public int disponiveis() {
        return this.bytes.length + this.sufixo.length - this.posicao;
    }

    public boolean isFimCorpo() {
        return new String(this.bytes).startsWith("T9");
    }

    public boolean isBlocoFinal() {
        return new String(this.bytes).startsWith("R9");
    }
}
