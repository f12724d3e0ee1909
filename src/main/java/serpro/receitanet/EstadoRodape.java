package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Lê o rodapé do arquivo de entrada até o fim do arquivo, conferindo o CRC
 * gravado no bloco final.
 */
final class EstadoRodape implements EstadoLeitura {

	private ArquivoEntrada arquivo;
    private InputStream entrada;
    private BlocoEntrada bloco;
    
    /** CRC acumulado dos blocos lidos. */
    private CRC32 crc;

    public EstadoRodape(final ArquivoEntrada arquivo, final CRC32 crc) {
        this.arquivo = arquivo;
        this.entrada = this.arquivo.entrada;
        this.crc = crc;
    }

    
    public final int lerByte() throws IOException {
        // Drains the whole footer at once, checking every CRC; none of the footer bytes are
        // returned to the caller.
        while (this.processarRodape() != -1) { }
        
        return -1;
    }
    
    private int processarRodape() throws IOException {
        while (true) {
            if (this.bloco == null) {
                this.bloco = new BlocoEntrada(this.entrada);
                this.bloco.preparar();

                // The final block is not added to the CRC; its last 10 characters hold the
                // expected value for everything before it.
                if (this.bloco.isBlocoFinal()) {
                    /* CRC calculado de todos os blocos anteriores. */
                    final long crcCalculado = this.crc.getValue();

                    /* Lê o CRC gravado nos últimos 10 bytes do bloco. */
                    final byte[] crcStr = new byte[10];

                    for (int i = this.bloco.getBytes().length - 10; i < this.bloco
                            .getBytes().length; i++) {
                        crcStr[i - (this.bloco.getBytes().length - 10)] =
                                this.bloco.getBytes()[i];
                    }
                    
                    long crcGravado;
                    try {
                        crcGravado = Long.parseLong(new String(crcStr));
                    } catch (NumberFormatException erro) {
                        throw new ErroArquivoCorrompido("msg.erro.arquivo_invalido" +
                                ".arquivo_corrompido");
                    }

                    /* Retorna erro se o CRC não bate o valor calculado. */
                    if (crcCalculado != crcGravado) {
                        throw new ErroArquivoCorrompido("msg.erro.arquivo_invalido" +
                                ".arquivo_corrompido");
                    }
                    
                } else {
                    /* Atualiza o CRC enquanto o rodapé é processado. */
                    this.crc.update(this.bloco.getBytes());
                    this.crc.update(this.bloco.getSufixo());
                }
            }

            if (!this.bloco.terminou()) {
                /* Caso normal. */
                return this.bloco.lerByte();
            } else if (this.bloco.isBlocoFinal()) {
                /* O bloco final terminou; o arquivo também deve ter
                   terminado. */
                int valor = this.entrada.read();
                
                if(valor == -1) {
                    return -1;
                } else {
                    throw new ErroArquivoInvalido("msg.erro.arquivo_invalido" +
                        ".arquivo_corrompido");
                }
                
            } else {
                /* Significa que outro rodape precisa ser processado. */
                this.bloco = null;
            }
        }
    }
    
    public final EstadoLeitura proximoEstado() {
      return this;
    }
    
    public final int disponiveis() {
      if (this.bloco == null) {
    	  return 0; 
      }
      
      return this.bloco.disponiveis();
    }
    
}
