package serpro.receitanet;

/**
 * O usuário cancelou a tarefa em andamento.
 */
public final class CancelledException extends ErroReceitanet
{
  /**
   * The key names a message in the configuration, which getMessage resolves.
   */
  public CancelledException( String chave )
  {
    super( chave );
  }
}
