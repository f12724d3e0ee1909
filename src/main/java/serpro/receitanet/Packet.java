package serpro.receitanet;

/**
 * Um pacote recebido do servidor.
 */
abstract class Packet
{
}
