package net.privovik;

/**
 * Receives the payloads of an SRTP session.
 */
public interface PacketSink {

	void write(byte[] data, long timeStamp, long index);
}
