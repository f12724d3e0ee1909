package serpro.receitanet;

import java.io.File;
import java.io.InputStream;

/**
 * Lê o cabeçalho do arquivo de entrada.
 */
final class EstadoCabecalho implements EstadoLeitura {

	private ArquivoEntrada arquivo;
	private InputStream entrada;
	private BlocoEntrada bloco;
    private int offset;
    

    public EstadoCabecalho(final ArquivoEntrada arquivo, final int offset) {
        this.arquivo = arquivo;
        this.entrada = this.arquivo.entrada;
        this.offset = offset;
    }
 
    
    public final int lerByte() {
        if (this.bloco == null) {
            // The first read loads the first line, which holds the declared CRC at position
            // offset.
            this.bloco = new BlocoEntrada(this.entrada);

            /* Campo de 10 dígitos com o CRC declarado no cabeçalho. */
            final byte crcStr[] = new byte[10];
            
            /* O construtor do bloco já carregou a primeira linha. */
            if (this.bloco.getBytes().length < this.offset + 10) {
                throw new ErroArquivoInvalido("msg.erro.arquivo_invalido" +
                        ".arquivo_corrompido");
            }
            for (int i = this.offset; i < this.offset + 10; i++) {
                crcStr[i - this.offset] = this.bloco.getBytes()[i];
            }
            
            try {
            	// Long.parseLong rejects spaces and signs other than a leading minus, so the field
            	// must be all digits.
            	this.arquivo.crcDeclarado = Long.parseLong(
                        new String(crcStr));
            } catch (NumberFormatException erro) {
                throw new ErroArquivoInvalido("msg.erro.arquivo_invalido" +
                        ".arquivo_corrompido");
            }
            
            
            /* Passa ao bloco o nome do arquivo em maiúsculas, com os 8
               primeiros caracteres antes da extensão. */
            final File arqEntrada = new File(this.arquivo.nome);
            String nomeMaiusculo = arqEntrada.getName().toUpperCase();
            // A name with no dot has no extension.
            int posAte = nomeMaiusculo.lastIndexOf('.');
            if (posAte == -1) {
                posAte = nomeMaiusculo.length();
            }
            
            String nomeArq = nomeMaiusculo.substring(0, posAte);
            String extArq = nomeMaiusculo.substring(posAte);
            
            // A part before the dot shorter than 8 characters is kept whole.
            nomeArq = nomeArq.substring(0, Math.min(8, nomeArq.length()));
           
            this.bloco.setNome(nomeArq + extArq);
            
            
            // Header preparation needs the name, so setNome must come first.
            this.bloco.prepararCabecalho();
        }
        
        if(!this.bloco.terminou()) {
            return this.bloco.lerByte();
        } else {
            // proximoEstado should have moved on to EstadoCorpo once the block ended.
            throw new ErroAlgoritmo("EstadoHeader não devia mais ser o estado " +
                    "atual (tentou-se ler com este estado depois do header ter " +
                    "terminado).");
        }
    }
    
    public final EstadoLeitura proximoEstado() {
    	if (this.bloco == null) {
            /* Se o primeiro byte do cabeçalho não foi lido então está
               "dentro do cabeçalho". */
            return this;
        } else if (!this.bloco.terminou()) {
            /* O cabeçalho ainda não terminou. */
            return this;
        } else {
            /* Significa que terminou o cabeçalho e deve avançar para a leitura
               do corpo da declaração. */
            return new EstadoCorpo(this.arquivo);
        }
    }
    
    public final int disponiveis() {
    	if (this.bloco == null) {
            return 0;
        }
        
        return this.bloco.disponiveis();
    }

}
