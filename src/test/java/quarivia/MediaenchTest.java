package quarivia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Before;
import org.junit.Test;
import stubs.WebServer;

// The stand-in library (stubs/native/mediaench.c) is loaded from java.library.path (target/native).
public class MediaenchTest {
    TunnelUtil phone = TunnelUtil.getInstance();

    @Before
    public void setUp() {
        Mediaench.loadState = 0;
        Mediaench.upnpStatus = -1;
        Mediaench.stopRequested = false;
        phone.webUrl = "";
    }

    static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    static boolean loaded(File library) throws Exception {
        return Files.readString(Path.of("/proc/self/maps")).contains(library.getPath());
    }

    @Test(timeout = 20000)
    public void loadsTheLibraryMapsTheUpnpPortAndGetsTheExternalAddress() {
        String ip = System.getenv().getOrDefault("MEDIAENCH_EXT_IP", "198.51.100.7");
        TunnelUtil.connCount = 1;
        phone.upnpPort = 40000;
        Mediaench m = new Mediaench(phone, 0, false);
        assertEquals(2, m.loadNative());
        assertEquals(5, m.initState);
        assertEquals(1, Mediaench.upnpStatus);
        assertEquals(ip, phone.externalIp);
        assertTrue(phone.publicAddresses.contains(ip));
    }

    @Test(timeout = 20000)
    public void downloadsTheLibraryIntoTheCacheFolderAndLoadsIt() throws Exception {
        File web = Files.createTempDirectory("web").toFile(), cache = Files.createTempDirectory("cache").toFile();
        Path library = Files.copy(Path.of(System.getProperty("java.library.path"), "libmediaench2x64.so"), new File(web, "mediaench2x64.so").toPath());
        HttpServer server = WebServer.start(0, web, web);
        try {
            phone.webUrl = phone.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            phone.cacheDir = cache.getPath();
            phone.libSha256 = "0123, " + sha256(library).toUpperCase();
            Mediaench m = new Mediaench(phone, 0, false);
            assertEquals(2, m.loadNative());
            assertTrue(new File(cache, "mediaench2x64.so").isFile());
            assertTrue(loaded(new File(cache, "mediaench2x64" + phone.cacheVersion + "0.so")));
            assertTrue(m.initState >= 4);
        } finally {
            server.stop(0);
            phone.cacheDir = phone.libSha256 = "";
        }
    }

    @Test(timeout = 20000)
    public void aDownloadNotPinnedInLibSha256IsNotLoadedAndTheDefaultCacheIsPrivate() throws Exception {
        File web = Files.createTempDirectory("web").toFile(), home = Files.createTempDirectory("home").toFile();
        Files.copy(Path.of(System.getProperty("java.library.path"), "libmediaench2x64.so"), new File(web, "mediaench2x64.so").toPath());
        HttpServer server = WebServer.start(0, web, web);
        String userHome = System.getProperty("user.home");
        try {
            System.setProperty("user.home", home.getPath());
            phone.webUrl = phone.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            phone.libSha256 = sha256(Path.of(System.getProperty("java.library.path"), "libopx64.so"));
            Mediaench m = new Mediaench(phone, 0, false);
            assertEquals(2, m.loadNative()); // from java.library.path
            File cache = new File(home, ".quarivia");
            assertTrue(new File(cache, "mediaench2x64.so").isFile());
            assertFalse(loaded(cache));
        } finally {
            server.stop(0);
            System.setProperty("user.home", userHome);
            phone.libSha256 = "";
        }
    }

    @Test(timeout = 20000)
    public void recordsATonePlaysShortBuffersAndListsTheDevices() {
        Mediaench m = new Mediaench(phone, 0, false);
        m.loadNative();
        assertTrue(m.audioRecInit(0, "", 8000, 320) > 0);
        assertTrue(m.audioRecOpen(0) > 0);
        byte[] b = new byte[320];
        TunnelUtil.recFailCount = 7;
        assertEquals(320, m.audioRecRead(0, b, 0, 320));
        assertEquals(0, TunnelUtil.recFailCount);
        int peak = 0;
        for (int i = 0; i < 320; i += 2) peak = Math.max(peak, Math.abs((short) ((b[i] & 0xff) | b[i + 1] << 8)));
        assertTrue(peak > 1000);
        m.audioRecClose(0);
        assertEquals(0, m.audioRecRead(0, b, 0, 320));
        assertEquals(1, TunnelUtil.recFailCount);

        assertTrue(m.audioPlayInit(0, "", 8000, 320) > 0);
        assertTrue(m.audioPlayOpen(0) > 0);
        TunnelUtil.playFailCount = 3;
        assertEquals(320, m.audioPlayWrite(0, new byte[320], 320));
        assertEquals(0, TunnelUtil.playFailCount);
        assertEquals(0, m.audioPlayWrite(0, new byte[3000], 3000));
        assertEquals(0, TunnelUtil.playFailCount);
        m.audioPlayClose(0);

        assertEquals("Stand-in recorder", m.audioRecDevList(0));
        assertEquals("Stand-in player", m.audioPlayDevList(0));

        m.audioRecOpen(0);
        m.shutdown();
        assertEquals(0, Mediaench.GAudioRecRead(0, b, 0, 320)); // the device was released
    }
}
