package quarivia;

/**
 * Configuration handed to the command server.
 */
public class Endpoint {
}
