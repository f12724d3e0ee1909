package serpro.receitanet;

import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Lê o corpo do arquivo de entrada.
 * Avança para o rodapé do arquivo quando encontra o fim
 * do corpo.
 */
final class EstadoCorpo implements EstadoLeitura {

	private ArquivoEntrada arquivo;
	private InputStream entrada;
	private BlocoEntrada bloco;
    
	/** CRC acumulado dos blocos lidos. */
    private CRC32 crc;

    
    public EstadoCorpo(final ArquivoEntrada arquivo) {
        this.crc = new CRC32();
        this.arquivo = arquivo;
        this.entrada = this.arquivo.entrada;
    }
    
    
    public final int lerByte() {
        /* Loop necessário para pular corretamente o cabeçalho de um bloco.
           O loop vai interromper na primeira iteração, a menos que um bloco
           acabou de ser alcançado. */
        while (true) {
            if (this.bloco == null) {
                this.bloco = new BlocoEntrada(this.entrada);
                this.bloco.preparar();
                // Each block's bytes and suffix go into the CRC as soon as the block is loaded,
                // before any of its bytes are returned.
                this.crc.update(this.bloco.getBytes());
                this.crc.update(this.bloco.getSufixo());
            }

            if (!this.bloco.terminou()) {
                /* Caso normal. Lê um byte. */
                return this.bloco.lerByte();
            } else if (this.bloco.isFimCorpo()) {
                /* O corpo já terminou; não se deveria ler neste estado. */
                throw new ErroAlgoritmo("Não devia estar neste estado. O " +
                        "corpo da declaração já foi processado.");
            } else {
                /* O bloco terminou; passa ao próximo bloco. */
                this.bloco = null;
            }
        }
    }
    
    public final EstadoLeitura proximoEstado() {
    	if (this.bloco == null) {
            /* Se o primeiro byte do corpo não foi lido então está
               "dentro do corpo". */
            return this;
        } else if (this.bloco.isFimCorpo() && this.bloco.terminou()) {
            // The body CRC is compared with the 10 header digits when the final body block has
            // been fully read.
            if (this.crc.getValue() != this.arquivo.crcDeclarado) {
                throw new ErroArquivoCorrompido("msg.erro.arquivo_invalido" +
                        ".arquivo_corrompido");
            }
            
            // The CRC object is handed on, so the footer keeps accumulating over the same value.
            return new EstadoRodape(this.arquivo, this.crc);
        } else {
            /* Em qualquer outro caso, o corpo ainda não terminou. */
            return this;
        }
    }
    
    public final int disponiveis() {
    	if (this.bloco == null) {
            return 0;
        }
        
        return this.bloco.disponiveis();
    }
    
}
