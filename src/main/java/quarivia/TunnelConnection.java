package quarivia;

/**
 * A logical connection carried through the tunnel; packets of one connection are packed together.
 */
public class TunnelConnection {
}
