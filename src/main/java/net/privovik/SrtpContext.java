package net.privovik;

/**
 * Crypto context of one SRTP direction.
 */
public class SrtpContext {
}
