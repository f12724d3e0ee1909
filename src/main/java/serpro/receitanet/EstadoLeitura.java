package serpro.receitanet;

import java.io.IOException;

/**
 * Interface para os estados de leitura do arquivo de entrada.
 */
interface EstadoLeitura {

    /**
     * Lê dados, cruzando eventualmente com o limite entre estados.
     */
    int lerByte() throws IOException;
    
    int disponiveis();
    
    /**
     * Returns this, or the state that should read the next byte.
     */
    EstadoLeitura proximoEstado();
}
