package quarivia;

/**
 * Identity of this client on the tunnel.
 */
public class ClientInfo {
}
