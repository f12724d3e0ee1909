package serpro.receitanet;

/**
 * O servidor encerrou a transmissão.
 */
final class AbortPacket extends Packet
{
}
