// Stand-in for the tunnel server the phone's TunnelThread connects to (setting tunnelServer). It
// accepts connections on 127.0.0.1, reads frames [type:1][len:2 big-endian][bytes], decrypts each
// connection's bytes with its own AES-128/CTR key stream (key: first 16 bytes of SHA-256 of <key>,
// zero IV), splits each payload at 0x02 0x1E and prints one line per packet:
// #<frame on this connection> type <type> len <packet length> <packet bytes as text>
// Run: java stubs/TunnelServer.java <port> <key>
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.Consumer;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TunnelServer {
    public static ServerSocket start(int port, String key, Consumer<String> out) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    new Thread(() -> serve(s, key, out)).start();
                }
            } catch (IOException e) {
                System.out.println("TunnelServer stopped");
            }
        }).start();
        return ss;
    }

    static void serve(Socket s, String key, Consumer<String> out) {
        System.out.println("connection from " + s.getRemoteSocketAddress());
        try (s) {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (int frame = 1; ; frame++) {
                int type = in.readUnsignedByte();
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                c.update(b, 0, b.length, b, 0);
                for (int start = 0, i = 0; i <= b.length; i++) {
                    if (i == b.length || (b[i] == 0x02 && i + 1 < b.length && b[i + 1] == 0x1E)) {
                        out.accept("#" + frame + " type " + type + " len " + (i - start) + " " + new String(b, start, i - start, StandardCharsets.ISO_8859_1));
                        start = ++i + 1;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("connection closed: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        ServerSocket ss = start(Integer.parseInt(args[0]), args[1], System.out::println);
        System.out.println("TunnelServer on 127.0.0.1:" + ss.getLocalPort());
    }
}
