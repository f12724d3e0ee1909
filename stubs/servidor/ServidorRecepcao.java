// Substituto do servidor de recepção: fala o outro lado do protocolo do cliente numa porta desta máquina.
package servidor;

import static serpro.receitanet.ProtocolConfig.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.InflaterInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Servidor de recepção para testes. Uso: {@code java servidor.ServidorRecepcao <tcp|ssl> [porta]}.
 * Nos testes: {@code ServidorRecepcao s = ServidorRecepcao.iniciar(ssl, 0); s.getPorta(); ... s.parar();}
 */
public class ServidorRecepcao {

    public static final int PORTA_PADRAO = 7044;
    private static final char[] SENHA = "servidor".toCharArray();

    private final boolean ssl;
    private final KeyStore chaves;
    private final ServerSocket servidor;
    private final Set<Socket> conexoes = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean parado;

    /** Lê o par de chaves e abre a porta (0 = porta livre) em 127.0.0.1; ainda não atende ninguém. */
    public ServidorRecepcao(boolean ssl, int porta) throws IOException, GeneralSecurityException {
        this.ssl = ssl;
        chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("servidor.keystore", "stubs/servidor/servidor.p12"))) {
            chaves.load(in, SENHA);
        }
        servidor = new ServerSocket(porta, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Cria o servidor e começa a atender numa thread daemon. */
    public static ServidorRecepcao iniciar(boolean ssl, int porta) throws IOException, GeneralSecurityException {
        return new ServidorRecepcao(ssl, porta).iniciar();
    }

    public ServidorRecepcao iniciar() {
        Thread t = new Thread(this::atender, "servidor-recepcao");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPorta() {
        return servidor.getLocalPort();
    }

    /** Fecha a porta e as conexões abertas. */
    public void parar() {
        parado = true;
        fechar(servidor);
        synchronized (conexoes) {
            conexoes.forEach(ServidorRecepcao::fechar);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !args[0].matches("tcp|ssl")) {
            System.out.println("uso: java servidor.ServidorRecepcao <tcp|ssl> [porta]");
            System.exit(2);
        }
        ServidorRecepcao s = new ServidorRecepcao(args[0].equals("ssl"), args.length > 1 ? Integer.parseInt(args[1]) : PORTA_PADRAO);
        System.out.println("Servidor de recepção (" + args[0] + ") ouvindo em 127.0.0.1:" + s.getPorta());
        s.atender();
    }

    private void atender() {
        while (!parado) {
            try {
                Socket socket = servidor.accept();
                conexoes.add(socket);
                Thread t = new Thread(new Conexao(socket)::executar, "conexao-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!parado) {
                    System.out.println("Erro ao aceitar conexão: " + e);
                }
            }
        }
    }

    private static void fechar(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nada a fazer
        }
    }

    private static String agora(String formato) {
        return new SimpleDateFormat(formato).format(new Date());
    }

    /** Escreve os dados de uma mensagem. */
    private interface Dados {
        void escrever(DataOutputStream d) throws IOException;
    }

    /** Arquivo aceito, em recepção. */
    private static class Arquivo {
        String nome, cabecalho, linhaFinal;
        long tamanho, recebidos;
        byte[] md5 = new byte[16];
        int restantes, assinaturas;
        MessageDigest digest;
    }

    /** Uma conexão de cliente, atendida na sua própria thread. */
    private class Conexao {
        private final Socket socket;
        private final String sessao = String.format("%016x", new SecureRandom().nextLong());
        private final Set<String> nomes = new HashSet<>();
        private final List<Arquivo> semRecibo = new ArrayList<>();
        private DataInputStream entrada;
        private OutputStream saida;
        private Cipher cifra, decifra;
        private Arquivo atual;

        Conexao(Socket socket) {
            this.socket = socket;
        }

        void executar() {
            try {
                negociar();
                enviar(SESSAO, d -> d.writeBytes(sessao));
                while (true) {
                    tratar(lerQuadro());
                }
            } catch (EOFException | SocketException e) {
                // o cliente fechou a conexão
            } catch (Exception e) {
                if (!parado) {
                    System.out.println("Sessão " + sessao + " terminada: " + e);
                }
            } finally {
                conexoes.remove(socket);
                fechar(socket);
            }
        }

        /** Troca de datas em claro e, conforme o modo, início do TLS ou troca da chave AES. */
        private void negociar() throws IOException, GeneralSecurityException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (in.readUnsignedByte() != 1) {
                throw new IOException("início de conexão inválido");
            }
            in.readFully(new byte[14]);
            OutputStream out = socket.getOutputStream();
            out.write(ssl ? 'E' : 'g');
            out.write(agora("yyyyMMddHHmmss").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (ssl) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(chaves, SENHA);
                SSLContext contexto = SSLContext.getInstance("TLS");
                contexto.init(kmf.getKeyManagers(), null, null);
                SSLSocket seguro = (SSLSocket) contexto.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                seguro.setUseClientMode(false);
                entrada = new DataInputStream(seguro.getInputStream());
                saida = seguro.getOutputStream();
                return;
            }
            byte[] cifrado = new byte[in.readUnsignedShort()];
            in.readFully(cifrado);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, chaves.getKey("servidor", SENHA));
            byte[] segredo = rsa.doFinal(cifrado); // chave AES-128 (16 bytes) seguida do IV (16 bytes)
            SecretKeySpec chave = new SecretKeySpec(segredo, 0, 16, "AES");
            IvParameterSpec iv = new IvParameterSpec(segredo, 16, 16);
            cifra = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cifra.init(Cipher.ENCRYPT_MODE, chave, iv);
            decifra = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decifra.init(Cipher.DECRYPT_MODE, chave, iv);
            entrada = new DataInputStream(new Blocos(in));
            saida = socket.getOutputStream();
        }

        /** Lê um quadro simples ou comprimido; devolve o comando seguido dos dados. */
        private byte[] lerQuadro() throws IOException {
            int tipo = entrada.readUnsignedByte();
            if (tipo > 1) {
                throw new IOException("tipo de quadro desconhecido: " + tipo);
            }
            int tamanho = entrada.readUnsignedShort();
            int original = tipo == 1 ? entrada.readUnsignedShort() : tamanho;
            byte[] quadro = new byte[tamanho + 1];
            entrada.readFully(quadro);
            if (tipo == 0) {
                return quadro;
            }
            byte[] mensagem = new byte[original + 1];
            mensagem[0] = quadro[0];
            try {
                new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(quadro, 1, tamanho))).readFully(mensagem, 1, original);
            } catch (EOFException e) {
                throw new IOException("quadro comprimido incompleto");
            }
            return mensagem;
        }

        /** Envia uma mensagem num quadro simples; no modo TCP, um bloco cifrado por quadro. */
        private void enviar(byte comando, Dados dados) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            dados.escrever(new DataOutputStream(b));
            ByteArrayOutputStream quadro = new ByteArrayOutputStream();
            quadro.write(0);
            quadro.write(b.size() >> 8);
            quadro.write(b.size());
            quadro.write(comando);
            b.writeTo(quadro);
            byte[] bytes = quadro.toByteArray();
            if (cifra != null) {
                try {
                    bytes = cifra.doFinal(bytes);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
                saida.write(bytes.length >> 8);
                saida.write(bytes.length);
            }
            saida.write(bytes);
            saida.flush();
        }

        private void enviar(byte comando) throws IOException {
            enviar(comando, d -> { });
        }

        private void erro(int codigo, boolean fatal, String texto) throws IOException {
            enviar(ERRO, d -> {
                d.writeInt(codigo);
                d.writeBoolean(fatal);
                d.writeUTF(texto);
            });
        }

        private void tratar(byte[] mensagem) throws IOException, GeneralSecurityException {
            byte comando = mensagem[0];
            byte[] dados = Arrays.copyOfRange(mensagem, 1, mensagem.length);
            if (comando == DESCRICAO) {
                descricao(new DataInputStream(new ByteArrayInputStream(dados)));
            } else if (atual == null) {
                return; // nenhum arquivo aceito em recepção: ignora
            } else if (comando == ASSINATURA) {
                atual.assinaturas++;
            } else if (comando == DADOS && atual.cabecalho == null) {
                atual.cabecalho = texto(dados);
            } else if (comando == DADOS && atual.linhaFinal == null) {
                atual.linhaFinal = texto(dados);
                enviar(SOLICITACAO_DADOS, d -> d.writeLong(0));
                if (atual.tamanho <= 0) {
                    concluir();
                }
            } else if (comando == DADOS) {
                atual.digest.update(dados);
                atual.recebidos += dados.length;
                if (atual.recebidos >= atual.tamanho) {
                    concluir();
                }
            }
        }

        private void descricao(DataInputStream d) throws IOException, GeneralSecurityException {
            Arquivo a = new Arquivo();
            d.readUTF(); // sessão informada pelo cliente
            a.nome = d.readUTF();
            a.tamanho = d.readLong();
            d.readFully(a.md5);
            a.restantes = d.readInt();
            if (d.readBoolean()) { // cancelado
                enviar(DESCRICAO_RECUSADA);
                enviar(ABORTO);
            } else if (!nomes.add(a.nome)) {
                enviar(DESCRICAO_RECUSADA);
                erro(1001, false, "Arquivo " + a.nome + " já foi recebido nesta sessão.");
            } else {
                a.digest = MessageDigest.getInstance("MD5");
                atual = a;
                enviar(DESCRICAO_ACEITA);
            }
        }

        /** Conteúdo completo: confere o MD5 e responde com FIM_ARQUIVO ou com os recibos pendentes. */
        private void concluir() throws IOException {
            Arquivo a = atual;
            atual = null;
            if (!MessageDigest.isEqual(a.digest.digest(), a.md5)) {
                nomes.remove(a.nome);
                erro(2001, true, "MD5 do arquivo " + a.nome + " não confere");
                return;
            }
            System.out.println("Sessão " + sessao + ": recebido " + a.nome + " (" + a.tamanho + " bytes)");
            semRecibo.add(a);
            if (a.restantes > 0) {
                enviar(FIM_ARQUIVO);
                return;
            }
            for (int i = 0; i < semRecibo.size(); i++) {
                int seguem = semRecibo.size() - 1 - i;
                String texto = recibo(semRecibo.get(i));
                enviar(RECIBO, d -> {
                    d.writeInt(seguem);
                    d.writeUTF(texto);
                });
            }
            semRecibo.clear();
        }

        private String recibo(Arquivo a) {
            return String.join("\n", "RECIBO DE ENTREGA",
                    "Arquivo: " + a.nome,
                    "Tamanho: " + a.tamanho + " bytes",
                    "MD5: " + HexFormat.of().formatHex(a.md5),
                    "Assinaturas: " + a.assinaturas,
                    "Cabeçalho: " + a.cabecalho,
                    "Sessão: " + sessao,
                    "Recebido em: " + agora("dd/MM/yyyy HH:mm:ss"));
        }

        private String texto(byte[] linha) {
            return new String(linha, StandardCharsets.ISO_8859_1).replaceAll("[\r\n]+$", "");
        }

        /** Entrada do modo TCP: blocos [tamanho alto][tamanho baixo][texto cifrado AES], decifrados um a um. */
        private class Blocos extends InputStream {
            private final DataInputStream in;
            private byte[] bloco = new byte[0];
            private int pos;

            Blocos(DataInputStream in) {
                this.in = in;
            }

            @Override
            public int read() throws IOException {
                while (pos >= bloco.length) {
                    byte[] cifrado = new byte[in.readUnsignedShort()];
                    in.readFully(cifrado);
                    try {
                        bloco = decifra.doFinal(cifrado);
                    } catch (GeneralSecurityException e) {
                        throw new IOException("bloco cifrado inválido", e);
                    }
                    pos = 0;
                }
                return bloco[pos++] & 0xff;
            }
        }
    }
}
