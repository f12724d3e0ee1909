package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Lê as configurações e os textos do programa do arquivo receitanet.properties no classpath. Uma
 * propriedade de sistema de mesmo nome sobrepõe a chave.
 */
public final class Configuracao {

    /**
     * The file is loaded once, at class initialization. A read failure surfaces as an error on
     * first use of the class.
     */
    private static final Properties propriedades = carregar();

    private Configuracao() {
    }

    private static Properties carregar() {
        final Properties prop = new Properties();
        try( InputStream entrada = Configuracao.class.getClassLoader().getResourceAsStream(
                "serpro/receitanet/recursos/receitanet.properties" ) ) {
            // Reading through a UTF-8 Reader avoids the ISO-8859-1 default of
            // Properties.load(InputStream).
            prop.load( new InputStreamReader( entrada, StandardCharsets.UTF_8 ) );
        } catch( IOException erro ) {
            throw new IllegalStateException( "Arquivo de configuração ilegível.", erro );
        }
        return prop;
    }

    /**
     * Retorna o texto da chave, ou null se ela não estiver configurada.
     */
    public static String obter( final String chave ) {
        // A system property wins over the file. With neither set, the result is null.
        return System.getProperty( chave, propriedades.getProperty( chave ) );
    }

    public static boolean obterBooleano( final String chave ) {
        // A missing key gives false, and only "true", in any case, gives true.
        return Boolean.parseBoolean( obter( chave ) );
    }
}
