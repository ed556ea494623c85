/*
 * Stand-in for the phone's NAT probe servers and the NAT router in front of the phone: answers
 * each probe datagram on 127.0.0.1 UDP ports 44446 and 44447 with the public address the router
 * would show, "<tag> is <public ip>:<sender port>;k1= <yyyy-m>;k2=", sent back to the sender.
 * The public ip (default 198.51.100.7, a documentation address) is only reported, never contacted.
 * Run: java stubs/NatServer.java [public-ip]
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.LocalDate;

public class NatServer {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "198.51.100.7");
    }

    /** Starts one answering thread per port; close the sockets to stop. */
    public static DatagramSocket[] start(String publicIp) throws Exception {
        DatagramSocket[] sockets = new DatagramSocket[2];
        for (int i = 0; i < 2; i++) {
            DatagramSocket socket = new DatagramSocket(44446 + i, InetAddress.getByName("127.0.0.1"));
            sockets[i] = socket;
            new Thread(() -> {
                byte[] buf = new byte[1600];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        socket.receive(in);
                        LocalDate today = LocalDate.now();
                        String reply = new String(in.getData(), 0, in.getLength(), "ISO-8859-1") + " is " + publicIp + ":"
                            + in.getPort() + ";k1= " + today.getYear() + "-" + today.getMonthValue() + ";k2=";
                        byte[] out = reply.getBytes("ISO-8859-1");
                        socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    } catch (Exception e) {
                        if (!socket.isClosed()) {
                            System.err.println("NatServer: " + e);
                        }
                    }
                }
            }).start();
        }
        return sockets;
    }
}
