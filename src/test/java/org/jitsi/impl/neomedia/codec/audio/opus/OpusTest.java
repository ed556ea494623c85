package org.jitsi.impl.neomedia.codec.audio.opus;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

import quarivia.TunnelUtil;
import stubs.WebServer;

public class OpusTest
{
	final TunnelUtil phone = TunnelUtil.getInstance();
	final byte[] packet = new byte[Opus.MAX_PACKET_SIZE];

	@Before
	public void reset()
	{
		phone.opusFailed = false;
		phone.opusBitrate = -1;
	}

	// frame n (20 ms, 16-bit little-endian) of a 440 Hz tone at the given rate
	static byte[] tone(int n, int rate)
	{
		int k = rate / 50;
		byte[] b = new byte[2 * k];
		for (int i = 0; i < k; i++)
		{
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * k + i) / rate));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	static double energy(byte[] b, int len)
	{
		double e = 0;
		for (int i = 0; i + 1 < len; i += 2)
		{
			double s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
			e += s * s;
		}
		return e;
	}

	void waitFor(BooleanSupplier ok)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!ok.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			TunnelUtil.pause(20);
		}
	}

	Opus encoder(int mode)
	{
		Opus o = new Opus();
		o.setup(phone, true, mode);
		byte[] f = tone(0, o.sampleRate);
		waitFor(() -> o.encodeFrame(f, f.length, packet) > 0);
		return o;
	}

	@Test
	public void roundTripThroughLibopus()
	{
		Opus dec = new Opus();
		dec.setup(phone, false, 0);
		Opus enc = encoder(0);
		byte[] pcm = new byte[640];
		int first = enc.encodeFrame(tone(1, 16000), 640, packet);
		waitFor(() -> dec.decodeFrame(packet, first, pcm, 0) == 640);
		double in = 0, out = 0;
		for (int n = 2; n < 50; n++)
		{
			byte[] f = tone(n, 16000);
			int len = enc.encodeFrame(f, 640, packet);
			assertTrue("packet " + len, len > 20 && len < 100);
			assertEquals(640, dec.decodeFrame(packet, len, pcm, 0));
			if (n >= 10)
			{
				in += energy(f, 640);
				out += energy(pcm, 640);
			}
		}
		assertEquals(1.0, out / in, 0.25);
		enc.destroy();
		dec.destroy();
	}

	@Test
	public void presetAndBitrateSettingReachEncoder()
	{
		phone.opusBitrate = 10; // the 48 kHz preset's 40 kbit/s would give packets of about 100 bytes
		Opus enc = encoder(-1013);
		assertEquals(48000, enc.sampleRate);
		assertEquals(10, enc.bitrateKbits);
		int sum = 0;
		for (int n = 1; n <= 20; n++)
			sum += enc.encodeFrame(tone(n, 48000), 1920, packet);
		assertTrue("mean packet " + sum / 20, sum / 20 > 10 && sum / 20 < 50);
		assertEquals(Opus.BANDWIDTH_FULLBAND, Opus.packet_get_bandwidth(packet, 1));
		enc.destroy();
	}

	@Test
	public void webLoadPassesOverBrokenAndUnpinnedLibrariesInThePrivateCache() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile(), web = Files.createTempDirectory("web").toFile();
		File cache = new File(home, ".quarivia"), cached = new File(cache, "opx64.so");
		cache.mkdirs();
		byte[] broken = new byte[60000]; // no library for this machine
		Files.write(cached.toPath(), broken);
		Path served = Files.copy(Path.of(System.getProperty("java.library.path"), "libopx64.so"), new File(web, "opx64.so").toPath());
		HttpServer server = WebServer.start(0, web, web);
		String userHome = System.getProperty("user.home");
		try
		{
			System.setProperty("user.home", home.getPath());
			phone.libWebPath = "web";
			phone.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
			phone.libSha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(broken));
			Opus enc = encoder(0); // loaded from java.library.path at last
			assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(cached.toPath()));
			assertFalse(Files.readString(Path.of("/proc/self/maps")).contains(cache.getPath()));
			enc.destroy();
		}
		finally
		{
			server.stop(0);
			System.setProperty("user.home", userHome);
			phone.libWebPath = phone.serverUrl = phone.libSha256 = "";
		}
	}

	@Test
	public void errorsPastLimitRestartCodec()
	{
		Opus enc = encoder(0);
		byte[] f = tone(1, 16000);
		for (int i = 0; i < 10; i++)
			assertEquals(0, enc.encodeFrame(f, 100, packet)); // 50 samples: no Opus frame size
		assertFalse(enc.needsRestart);
		enc.encodeFrame(f, 100, packet);
		waitFor(() -> enc.initAttempts == 1 && enc.consecutiveErrors == 0);
		assertTrue(enc.encodeFrame(f, 640, packet) > 0);
		enc.destroy();
	}
}
