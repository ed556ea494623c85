package net.privovik;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * SRTP session bound to a datagram socket and a remote address.
 * Tracks the sequence number rollover counter and forwards received
 * packets to an optional output sink.
 */
public class SrtpSession extends SrtpBase implements SrtpListener {

	/**
	 * Exception thrown when invalid input has been received
	 */

	protected static class SrtpException extends IOException {

		SrtpException(String msg) {
			super(msg);
		}
	}

	/**
	 * Fixed RTP header size with no CSRC entries.
	 */
	static final int headerLength = 12;
	private static final int rtpVersion = 2;

	static final Random random = new SecureRandom();

	private PacketSink output = null; // if set, where to send packets

	public long sync = -1; // first sync timestamp, -1 until set
	public long index;
	private boolean open = true;
	public long rollover = 0; // count of 16 bit round overs

	// last sequence number seen
	public char sequenceNumber = 0;

	// socket packets are received on
	DatagramSocket socket = null;
	SocketAddress remoteAddress = null;
	SocketAddress localAddress = null;
	volatile Thread thread = null;
	String label = ""; // identification string

	public SrtpContext sendContext = null;
	public SrtpContext receiveContext = null;
	protected boolean enabled = false;

	int sessionId = 1;
	int ssrc = 0; // ssrc of this stream.

	public long timestamp = 0;
	public long initialValue = 0; // random initial value
	public int packetCount = 0;
	public int octetCount = 0;
	public int payloadType = 101;

	private Exception lastException = null;
	private boolean reusePacket = false;

	/**
	 * Creates an SRTP session without a socket or remote address; the host
	 * and port arguments are not used.
	 * 
	 * @param sessionId
	 *            identifier of this session
	 * @param ssrc
	 *            ssrc of this stream
	 * 
	 * @throws SocketException
	 *             declared for callers
	 */

	public SrtpSession(int sessionId, String localHost, int localPort, String remoteHost, int remotePort, int ssrc) throws SocketException {

		this(sessionId, null, null, ssrc);
	}

	/**
	 * Creates an SRTP session on the given socket
	 * 
	 * @param sessionId
	 *            identifier of this session
	 * @param socket
	 *            socket to receive packets on
	 * @param remoteAddress
	 *            address of the remote party
	 * @param ssrc
	 *            ssrc of this stream
	 */

	public SrtpSession(int sessionId, DatagramSocket socket, InetSocketAddress remoteAddress, int ssrc) {
		super();
		this.socket = socket;
		this.remoteAddress = remoteAddress;
		this.sessionId = sessionId;
		this.ssrc = ssrc;
		this.label = "SRTPSession" + sessionId;

		this.timestamp = 0;
		this.initialValue = random.nextInt();

		open = true;

	}

	/**
	 * When set, a new packet object is created over the same buffer after
	 * each reception.
	 * 
	 * @param reuse
	 */

	public void setReusePacket(boolean reuse) {
		this.reusePacket = reuse;
	}

	/**
	 * Receives packets from the socket and hands them to parsePacket() until
	 * the session is stopped. Receive errors are logged and remembered.
	 */

	protected void receiveLoop() {

		// Datagrams longer than 200 bytes are cut to the buffer size.
		byte[] b = new byte[200];
		DatagramPacket p = new DatagramPacket(b, b.length);

		// stop() is only noticed between receives, so a blocked receive keeps the loop alive until
		// a packet or an error arrives. A closed socket ends the loop; other receive errors don't.
		while (thread != null && !socket.isClosed()) {
			try {
				socket.receive(p);

				// SRTP packet processing here
				parsePacket(p);

				// Either way the next receive writes into the same array, so parsePacket must be
				// done with the data before it returns.
				if (reusePacket == true) {
					p = new DatagramPacket(b, b.length);
				}
			} catch (IOException e) {
				SrtpLog.debug(e.toString());
				lastException = e;
			}
		}
	}

	/**
	 * Starts receiving on a thread of its own.
	 */

	public void start() {
		thread = new Thread(this::receiveLoop, label);
		thread.start();
	}

	public void setOutput(PacketSink output) {
		this.output = output;
	}

	/**
	 * Close the source, the method is called stop() to keep compatiblity
	 */

	public void stop() {
		// Only clears the thread reference. The socket stays open.
		thread = null;
	}

	/**
	 * Reads a big-endian 32 bit value
	 */

	static long readInt(byte[] b, int offset) {
		return ((long) (0xFF & b[offset++]) << 24) | 
						((0xFF & b[offset++]) << 16) |
						((0xFF & b[offset++]) << 8) | (0xFF & b[offset++]);
	}

	public void sendPacket(byte[] data, long timeStamp, int mark) throws SocketException, IOException {
		doSend(data, timeStamp, mark, false);
	}

	/*
	 * Getters
	 */

	public long getIndex() {
		return this.index;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public Exception getLastException() {

		return lastException;
	}

	protected void doSend(byte[] dataPackBuf, long timeStamp, int mark, boolean forceFEC) throws IOException {
		try {
			SrtpLog.debug("SRTP try to send");
			byte[] b = new byte[headerLength + dataPackBuf.length];
			ByteBuffer.wrap(b).put((byte) (rtpVersion << 6)).put((byte) (mark << 7 | payloadType))
					.putShort((short) index).putInt((int) timeStamp).putInt(ssrc).put(dataPackBuf);
			socket.send(new DatagramPacket(b, b.length, remoteAddress));
			packetCount++;
			octetCount += dataPackBuf.length;
			index++;
		} catch (IOException e) {
			lastException = e;
			SrtpLog.debug("Not sending SRTP " + ssrc + " to " + remoteAddress.toString() + "ex = " + e.getMessage());
			throw e;
		}
	}

	protected void parsePacket(DatagramPacket p) throws IOException {
		SrtpLog.debug("SRTP try to parse");
		byte[] data = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
		checkPacket(data, 0);
		char seqno = (char) ((data[2] & 0xFF) << 8 | (data[3] & 0xFF));
		updateSequence(seqno);
		deliver(Arrays.copyOfRange(data, headerLength, data.length), readInt(data, 4),
				(data[1] >> 7) & 1, seqno);
	}

	void checkPacket(byte[] data, int offset) throws SrtpException {
		if (data.length - offset < headerLength || (data[offset] & 0xFF) >> 6 != rtpVersion)
			throw new SrtpException("Not an RTP packet of " + (data.length - offset) + " bytes");
	}

	/**
	 * Derives a 48-bit packet index from a 16-bit sequence number and the rollover count without
	 * changing either. A jump of more than half the sequence space is read as a wrap: with last
	 * 0xFFF0 and seqno 0x0005, diff is -65515, so the count is raised by one; with rollover 2 and
	 * seqno 5 the result is 0x20005.
	 */
	long estimateIndex(int seqno) {
		long roc = rollover;
		int diff = seqno - sequenceNumber;
		if (diff < -0x8000)
			roc++;		
		if (diff > 0x7FFF)
			roc--;
		// A late packet from before the first wrap would otherwise give a negative count.
		if (roc < 0)
			roc = 0;
		
		return seqno | (roc << 16);
	}
	
	protected void deliver(byte[] data, long timeStamp, int mark, 
			char seqno) {
		
		if (output != null) {
			// The sink gets the estimated index, not the raw sequence number.
			output.write(data, timeStamp, estimateIndex(seqno));
		}
	}
	
	int unprotect(byte[] data, int len) throws SrtpException {
		return 0;
	}

	public void updateSequence(char seqno) {		
		int diff = seqno - sequenceNumber;
		if (seqno == 0)
			SrtpLog.warn("seqno = 0 _index =" + index + " _roc =" + rollover
					+ " _s_l= " + ((int) sequenceNumber)
					+ " diff = " + diff + " mins=" + (Short.MIN_VALUE));
		// Only counts forward wraps: last 65530 and new 3 give diff -65527, so rollover becomes 1.
		// A late packet never lowers the count, nor replaces sequenceNumber.
		if (estimateIndex(seqno) < (rollover << 16 | sequenceNumber))
			return;
		if (diff < Short.MIN_VALUE)
			rollover++;
		
		sequenceNumber = seqno;
	}
	

	public void setSync(long timeStamp) throws SrtpException {
		// Only the first call sets sync. A later call with another value throws, and a
		// timestamp of -1 is taken as unset.
		if (sync == -1)
			sync = timeStamp;
		else if (sync != timeStamp)
			throw new SrtpException("Sync changed: was " + sync + " now "
					+ timeStamp);
	}

	public void reset() {
	}

	/**
	 * @return the socket
	 */
	public DatagramSocket getSocket() {
		return socket;
	}

	public boolean isStopped() {
		return this.thread == null;
	}

	/**
	 * @param payloadType
	 *            the payloadType to set
	 */
	public void setPayloadType(final int payloadType) {
		this.payloadType = payloadType;
	}

	public void onEvent(final String event, final long p1, final int p2,
			final int p3) throws SocketException, IOException {
	}

	public boolean authenticate(byte[] data, long index, boolean modif) throws SocketException, IOException {
		return true;
	};

}
