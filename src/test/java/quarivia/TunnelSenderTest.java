package quarivia;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.TunnelServer;

public class TunnelSenderTest {
    static LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    static ServerSocket server;
    TunnelUtil phone = TunnelUtil.getInstance();
    TunnelConnection conn = new TunnelConnection();
    TunnelSender sender;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TunnelServer.start(0, "secret", lines::add);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    // a new tunnel connection (frames count from #1 again) and a sender with these packets queued
    TunnelSender sender(PacketBuffer... packets) {
        lines.clear();
        phone.tunnelServer = "127.0.0.1:" + server.getLocalPort();
        phone.tunnelKey = "secret";
        phone.tunnelThread = new TunnelThread(phone);
        assertTrue(phone.tunnelThread.connect());
        sender = new TunnelSender(phone);
        for (PacketBuffer b : packets) {
            sender.enqueue(b);
        }
        return sender;
    }

    PacketBuffer packet(int id, String text) {
        PacketBuffer b = new PacketBuffer();
        b.owner = conn;
        b.id = id;
        b.data = text.getBytes();
        b.length = b.data.length;
        return b;
    }

    void expect(String... want) throws Exception {
        for (String w : want) {
            assertEquals(w, lines.poll(5, TimeUnit.SECONDS));
        }
    }

    @After
    public void tearDown() throws Exception {
        sender.requestStop();
        sender.join(3000);
        phone.tunnelThread.close(phone.tunnelThread.socket);
        phone.tunnelThread = null;
    }

    @Test
    public void packsPacketsOfOneConnectionAndIdIntoOneEncryptedPayload() throws Exception {
        sender(packet(5, "one"), packet(5, "two"), packet(5, "three"), packet(7, "four")).start();
        expect("#1 type 5 len 3 one", "#1 type 5 len 3 two", "#1 type 5 len 5 three", "#2 type 7 len 4 four");
    }

    @Test
    public void doubleSendModeSendsEachIdFivePayloadTwice() throws Exception {
        String a = "a".repeat(30), b = "b".repeat(30);
        phone.doubleSendMode = 1;
        phone.lastDelayTime = 0; // no delay recorded in the last 60 s
        try {
            sender(packet(5, a), packet(5, b)).start();
            expect("#1 type 5 len 30 " + a, "#2 type 5 len 30 " + a, "#3 type 5 len 30 " + b, "#4 type 5 len 30 " + b);
        } finally {
            phone.doubleSendMode = 0;
        }
    }

    @Test
    public void aDelayedRoundSkipsOnlyLaterIdFiveAndSixPackets() throws Exception {
        PacketBuffer late = packet(5, "old");
        late.createdTime -= 2000;
        sender(late, packet(5, "skip"), packet(7, "new")).start();
        expect("#1 type 5 len 3 old", "#2 type 7 len 3 new");
    }

    @Test
    public void sizeLimitSplitsPayloadsInMode2() throws Exception {
        String k = "k".repeat(1000);
        sender(packet(5, k), packet(5, k), packet(5, k));
        phone.tunnelThread.mode2 = 2;
        sender.start();
        expect("#1 type 5 len 1000 " + k, "#1 type 5 len 1000 " + k, "#2 type 5 len 1000 " + k);
    }

    @Test
    public void stopEndsAnIdleSenderAndSendsPendingPacketsFirst() throws Exception {
        sender().start();
        Thread.sleep(300);
        sender.requestStop();
        sender.join(3000);
        assertFalse(sender.isAlive());
        sender(packet(7, "last")).requestStop();
        sender.start();
        sender.join(3000);
        assertFalse(sender.isAlive());
        expect("#1 type 7 len 4 last");
    }
}
