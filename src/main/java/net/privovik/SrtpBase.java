package net.privovik;

/**
 * Base of SRTP sessions.
 */
public class SrtpBase {
}
