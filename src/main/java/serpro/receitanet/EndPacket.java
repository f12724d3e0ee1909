package serpro.receitanet;

/**
 * O servidor recebeu o arquivo inteiro e aguarda o próximo.
 */
final class EndPacket extends Packet
{
}
