package quarivia;

/**
 * One packet queued for the tunnel sender.
 */
public class PacketBuffer {
    public TunnelConnection owner = null;
    public int id = 0;
    public byte[] data = null;
    public int length = 0;
    public long createdTime = TunnelUtil.now();
}
