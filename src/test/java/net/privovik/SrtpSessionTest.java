/*
 * Tests SrtpSession over two loopback UDP sockets. Session a sends to b's address, and b's output
 * records each delivered payload as text,timestamp,index in a queue that next polls for up to two
 * seconds. The tests check delivery order and counters, the extension of 16-bit sequence numbers
 * across a wrap, and how b handles a malformed packet, a changed sync value and a closed socket.
 */
package net.privovik;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SrtpSessionTest {

	final BlockingQueue<String> got = new LinkedBlockingQueue<>();
	DatagramSocket sa, sb;
	SrtpSession a, b;

	@Before
	public void setUp() throws Exception {
		sa = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		sb = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		a = new SrtpSession(1, sa, (InetSocketAddress) sb.getLocalSocketAddress(), 7);
		b = new SrtpSession(2, sb, null, 8);
		// Each received packet is recorded as payload,timestamp,index, for example "pp,320,1".
		b.setOutput((d, ts, i) -> got.add(new String(d) + "," + ts + "," + i));
		b.start();
	}

	@After
	public void tearDown() {
		b.stop();
		sa.close();
		sb.close();
	}

	/**
	 * Returns null after two seconds if nothing arrived, so a lost packet fails the next
	 * assertEquals instead of hanging.
	 */
	String next() throws InterruptedException {
		return got.poll(2, TimeUnit.SECONDS);
	}

	@Test(timeout = 10000)
	public void sessionDeliversThreePacketsInOrder() throws Exception {
		for (int n = 1; n <= 3; n++)
			a.sendPacket("ppp".substring(3 - n).getBytes(), 160L * n, n & 1);
		assertEquals("p,160,0", next());
		assertEquals("pp,320,1", next());
		assertEquals("ppp,480,2", next());
		assertEquals(3, a.packetCount);
		// 1 + 2 + 3 payload bytes make 6 octets.
		assertEquals(6, a.octetCount);
		a.sendPacket("q".getBytes(), 0xF0000000L, 0); // top bit set: still unsigned
		assertEquals("q,4026531840,3", next());
	}

	@Test(timeout = 10000)
	public void rolloverCountsOneWrapDespiteLatePacket() throws Exception {
		// The late 65535 after the wrap must map back to 65535 instead of starting a second wrap,
		// so rollover stays 1.
		long[] seq = { 65534, 65535, 0, 1, 65535, 2 };
		long[] want = { 65534, 65535, 65536, 65537, 65535, 65538 };
		for (int k = 0; k < seq.length; k++) {
			a.index = seq[k];
			a.sendPacket("x".getBytes(), k, 0);
			assertEquals("x," + k + "," + want[k], next());
		}
		assertEquals(1, b.rollover);
	}

	@Test(timeout = 10000)
	public void badPacketAndSyncChangeAreErrors() throws Exception {
		// A five-byte packet starting with 0x80 is shorter than a header; b must record the error
		// and keep receiving.
		sa.send(new DatagramPacket(new byte[] { (byte) 0x80, 0, 0, 0, 0 }, 5, sb.getLocalSocketAddress()));
		a.sendPacket("ok".getBytes(), 9, 0);
		assertEquals("ok,9,0", next());
		assertTrue(b.getLastException() instanceof SrtpSession.SrtpException);
		try {
			// A first byte of 0x40 puts 01 in the top two version bits.
			b.checkPacket(new byte[] { 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0);
			fail("version 1 accepted");
		} catch (SrtpSession.SrtpException e) {
		}
		// Setting the same sync value again is accepted; only a different value throws.
		b.setSync(5);
		b.setSync(5);
		try {
			b.setSync(6);
			fail("sync change accepted");
		} catch (SrtpSession.SrtpException e) {
		}
		Thread receiver = b.thread;
		sb.close(); // without stop(): the closed socket ends the receive loop
		receiver.join(2000);
		assertFalse(receiver.isAlive());
	}
}
