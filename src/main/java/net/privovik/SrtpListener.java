package net.privovik;

/**
 * Marks a receiver of SRTP session events.
 */
public interface SrtpListener {
}
