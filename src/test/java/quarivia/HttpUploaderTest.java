package quarivia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.WebServer;

public class HttpUploaderTest {
    TunnelUtil phone = TunnelUtil.getInstance();
    List<String> events = new ArrayList<>();
    File dir, file;
    HttpServer web;
    String base;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("up").toFile();
        file = new File(dir, "a.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        web = WebServer.start(0, dir, dir);
        base = "http://127.0.0.1:" + web.getAddress().getPort();
        // the command client's connection: sendEvent hands every event to it
        phone.commandServer = new SimpleTcpServer(phone, null) {
            public boolean send(String s) { events.add(s); return true; }
        };
    }

    @After
    public void tearDown() {
        web.stop(0);
        phone.commandServer = null;
    }

    String event() {
        return events.stream().filter(e -> e.startsWith("VREC")).findFirst().orElse("").trim();
    }

    @Test
    public void uploadsTheFileToTheSettingsUrl() throws Exception {
        phone.uploadUrl = base + "/up/FILENAME?d=DATE";
        new HttpUploader(file.getPath(), "b.bin").run();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        assertEquals("VREC,-1,3,3," + base + "/up/b.bin?d=" + LocalDate.now() + ",uploaded 3 bytes", event());
    }

    @Test
    public void fillsTheTokensOfUrlAndName() throws Exception {
        phone.uploadUrl = base + "/up/THEFILE?c=CALLID";
        new HttpUploader(file.getPath(), "USER_DATE_COUNTER.bin", phone, 3, "c7", "bob", "al", "cy").run();
        String name = "bob_" + LocalDate.now() + "_" + TunnelUtil.uploadCounter + ".bin";
        assertTrue(new File(dir, name).isFile());
        assertEquals("VREC,-1,3,3," + base + "/up/bob_" + LocalDate.now() + "_COUNTER.bin?c=c7,uploaded 3 bytes", event());
    }

    @Test
    public void reportsAnHttpErrorAnswer() {
        new HttpUploader(base + "/none/FILENAME", file.getPath(), "", phone).run();
        assertEquals("VREC,-1,4,3," + base + "/none/a.bin,upload error 404", event());
    }
}
