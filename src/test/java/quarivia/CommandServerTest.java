package quarivia;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import org.junit.Test;

public class CommandServerTest {

    @Test
    public void answersEachCommandOnOneConnection() throws Exception {
        TunnelUtil phone = TunnelUtil.getInstance();
        SimpleTcpServer server = new SimpleTcpServer(phone, new Endpoint());
        int port = server.listen(27170);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out.write("ogg,/nonexistent.pcm,/tmp/none.ogg\r\n\r\n".getBytes());
            assertEquals("OGG,0,/tmp/none.ogg", in.readLine());
            out.write("NOPE,1\r\n\r\n".getBytes());
            assertEquals("ERROR,NOPE,1", in.readLine());
        } finally {
            server.markStopped();
            server.close();
        }
    }
}
