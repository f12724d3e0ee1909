package serpro.receitanet;

/**
 * Bytes de comando das mensagens trocadas com o servidor. Cada mensagem é um byte de comando
 * seguido dos dados; números em big-endian e textos em UTF modificado (DataOutputStream).
 */
public final class ProtocolConfig
{
  // cliente -> servidor

  /** Descrição do arquivo: sessão, nome, tamanho, MD5 (16 bytes), itens restantes, cancelado, MAC. */
  public static final byte DESCRICAO = 1;

  /** Bloco de dados: cabeçalho, bloco final ou conteúdo do arquivo. */
  public static final byte DADOS = 2;

  /** Uma assinatura digital do arquivo. */
  public static final byte ASSINATURA = 3;

  // servidor -> cliente

  /** Identificador da sessão, em ASCII; é a primeira mensagem do servidor. */
  public static final byte SESSAO = 10;

  /**
   * Reply to DESCRICAO. FileHeaderExchange treats any other reply as a refusal.
   */
  public static final byte DESCRICAO_ACEITA = 11;

  /** A descrição foi recusada; segue um ERRO ou um ABORTO. */
  public static final byte DESCRICAO_RECUSADA = 12;

  /** Pede o conteúdo a partir da posição dada (long). */
  public static final byte SOLICITACAO_DADOS = 13;

  /**
   * Along with RECIBO, this is not counted as a server cancellation.
   */
  public static final byte FIM_ARQUIVO = 14;

  /** Código (int), fatal (boolean) e descrição (UTF). */
  public static final byte ERRO = 15;

  /**
   * Carries no data after the command byte.
   */
  public static final byte ABORTO = 16;

  /** Recibos restantes (int) e texto do recibo (UTF), que pode ser vazio. */
  public static final byte RECIBO = 17;

  private ProtocolConfig()
  {
  }

  /**
   * Monitor que não mostra progresso nem é cancelado.
   */
  public static MonitorProgresso getNullMonitor()
  {
    // A null window is allowed because the listener is given directly.
    return MonitorProgresso.criar( null, NullProgressListener.getInstance() );
  }
}
