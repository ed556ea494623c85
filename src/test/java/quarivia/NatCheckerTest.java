package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.NatServer;

public class NatCheckerTest {
    TunnelUtil phone = TunnelUtil.getInstance();
    DatagramSocket[] responder = new DatagramSocket[0];

    @Before
    public void setUp() {
        TunnelUtil.serverHostA = "127.0.0.1";
        TunnelUtil.serverHostB = "127.0.0.1";
        TunnelUtil.mediaenchLevel = 0;
        phone.publicIp = "";
        phone.publicPort = 0;
        phone.publicAddresses.clear();
        phone.natFailed = false;
    }

    @After
    public void tearDown() {
        TunnelUtil.natType = 0;
        for (DatagramSocket socket : responder) {
            socket.close();
        }
    }

    @Test
    public void listsThePublicAddressOfTheProbeReply() throws Exception {
        responder = NatServer.start("198.51.100.7");
        new NatChecker(phone).checkNat();
        assertEquals(2, phone.natState);
        assertTrue(phone.publicAddresses.contains("198.51.100.7"));
        assertEquals("", phone.publicIp);
        assertFalse(phone.natFailed);
    }

    @Test
    public void natType4TakesTheReplyAsPublicAddressAndDate() throws Exception {
        responder = NatServer.start("198.51.100.7");
        TunnelUtil.natType = 4;
        new NatChecker(phone).checkNat();
        assertEquals("198.51.100.7", phone.publicIp);
        assertEquals(phone.bindPort, phone.publicPort);
        assertEquals(LocalDate.now().getYear() + "-" + LocalDate.now().getMonthValue(), phone.year + "-" + phone.month);
    }

    @Test
    public void noReplyEndsInTimeWithNatFailed() {
        long start = TunnelUtil.now();
        new NatChecker(phone).checkNat();
        assertTrue(phone.natFailed);
        assertTrue(TunnelUtil.now() - start < 12000);
    }
}
