package serpro.receitanet.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Funções utilitárias diversas.
 */
public final class Misc {

    private Misc() {
    }

    /**
     * Lê o recnet.ini do diretório de trabalho; sem o arquivo, retorna propriedades vazias.
     */
    public static Properties lerRecnetIni() throws IOException {
        final Properties propriedades = new Properties();
        // Resolved against the working directory, not the user's home.
        final File ini = new File( System.getProperty( "user.dir" ), "recnet.ini" );
        if( ini.exists() ) {
            try( InputStream entrada = new FileInputStream( ini ) ) {
                propriedades.load( entrada );
            }
        }
        return propriedades;
    }

    public static String removerNaoDigitos( final String texto ) {
        // "123.456-78" becomes "12345678". A text with no digits gives an empty string.
        return texto.replaceAll( "[^0-9]", "" );
    }

    /**
     * Gera um texto de letras minúsculas aleatórias.
     */
    public static String gerarStringAleatoria( final int tamanho ) {
        final SecureRandom random = new SecureRandom();
        final StringBuffer sb = new StringBuffer();
        for( int i = 0; i < tamanho; i++ ) {
            // Each of the 26 letters is equally likely. tamanho zero gives an empty string.
            sb.append( (char)( 'a' + random.nextInt( 26 ) ) );
        }
        return sb.toString();
    }

    /**
     * Copia a entrada para o arquivo, substituindo seu conteúdo, e fecha a entrada.
     */
    public static void copy( final InputStream entrada, final File destino ) throws IOException {
        // The caller's stream is closed even when the copy fails.
        try( InputStream in = entrada ) {
            Files.copy( in, destino.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
    }
}
