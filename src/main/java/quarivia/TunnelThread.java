/*
 * Owns the tunnel's TCP socket and its AES-CTR cipher. connect replaces both, encrypt transforms a
 * buffer in place and records which socket's key stream it used, and reallySend writes a framed
 * copy only if that socket is still current. run, on its own thread, reads and discards incoming
 * bytes to notice closure. While the socket is missing, closed or marked for replacement, run
 * waits out the back-off in 100 ms steps and then reconnects. Each encrypt advances the cipher's
 * stream position, so a frame is meant to be encrypted and then sent through reallySend.
 */
package quarivia;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the TCP connection to tunnelServer up, reconnecting with a growing back-off. Frames are
 * [type:1][len:2 big-endian][bytes], the bytes encrypted with AES-128/CTR, one key stream per
 * connection.
 */
public class TunnelThread extends Thread {

    TunnelUtil phone = null;
    Socket socket = null;
    Socket encryptedFor = null;
    Cipher cipher = null;
    /**
     * Delay in ms before the next connect attempt: doubled on each failure up to 30000 and reset
     * to 1000 on success; three failures in a row give 2000, 4000, 8000.
     */
    int backoff = 1000;

    public boolean forceNewSock = false;
    public int enableTricks = 0;
    public int mode2 = 0;
    public int burstMode = 0;
    public int activeStreams = 0;

    public TunnelThread(TunnelUtil phone) {
        setName("tunnelthread");
        this.phone = phone;
        // Copied once here; later changes to the phone's fields do not reach this thread.
        enableTricks = phone.enableTricks;
        mode2 = phone.mode2;
        burstMode = phone.burstMode;
        activeStreams = phone.activeStreams;
    }

    /**
     * One connect attempt; a new connection gets a new key stream.
     */
    public synchronized boolean connect() {
        // The old socket is closed first. If the attempt then fails, socket still refers to that
        // closed socket, so canSend is false and run retries after the back-off.
        close(socket);
        try {
            int colon = phone.tunnelServer.lastIndexOf(':');
            Socket s = new Socket();
            s.connect(new InetSocketAddress(phone.tunnelServer.substring(0, colon), Integer.parseInt(phone.tunnelServer.substring(colon + 1))), 5000);
            s.setTcpNoDelay(true);
            // The 200 ms read timeout makes run's blocking read return regularly, so it can notice
            // shuttingDown and forceNewSock.
            s.setSoTimeout(200);
            // The AES-128 key is the first 16 bytes of the SHA-256 digest of tunnelKey's UTF-8
            // bytes.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(phone.tunnelKey.getBytes(StandardCharsets.UTF_8)), 16);
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // A fresh cipher per connection restarts the CTR counter from the same IV each time a
            // connection is made.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            socket = s;
            forceNewSock = false;
            backoff = 1000;
            TunnelUtil.connCount++;
            phone.log(4, "EVENT,tunnel connected " + phone.tunnelServer);
            return true;
        } catch (Throwable t) {
            backoff = Math.min(backoff * 2, 30000);
            phone.logException(3, "tunnel connect " + phone.tunnelServer, t);
            return false;
        }
    }

    void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Throwable t) {}
    }

    public int getBackoffDelay() {
        return backoff;
    }

    public boolean canSend() {
        Socket s = socket;
        return s != null && !s.isClosed() && !forceNewSock;
    }

    /**
     * Encrypts len bytes at offset in place and returns the count produced, or 0 when the
     * connection cannot send or the cipher fails. Being synchronized with connect keeps the socket
     * and cipher it uses from the same connection.
     */
    public synchronized int encrypt(byte[] buf, int len, int offset) {
        encryptedFor = socket;
        try {
            return canSend() ? cipher.update(buf, offset, len, buf, offset) : 0;
        } catch (Throwable t) {
            phone.logException(3, "tunnel encrypt", t);
            return 0;
        }
    }

    /**
     * Sends on the connection whose key stream encrypted buf; a frame for an older connection is
     * dropped.
     */
    public boolean reallySend(TunnelConnection connection, int type, byte[] buf, int len) {
        // If connect ran after encrypt, encryptedFor no longer matches socket, and the frame,
        // encrypted with the old key stream, is dropped.
        Socket s = encryptedFor;
        if (s == null || s != socket) {
            return false;
        }
        // The header stores len in two big-endian bytes, so 1400 becomes 0x05 0x78; the payload is
        // copied from index 0 of buf.
        byte[] frame = new byte[len + 3];
        frame[0] = (byte) type;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        System.arraycopy(buf, 0, frame, 3, len);
        try {
            s.getOutputStream().write(frame);
            return true;
        } catch (IOException e) {
            // A failed write marks the socket for replacement, and run reconnects after the
            // back-off.
            forceNewSock = true;
            close(s);
            phone.logException(3, "tunnel send", e);
            return false;
        }
    }

    /**
     * Reads and drops what the server sends, so a closed connection is noticed, and reconnects
     * after the back-off until the phone shuts down.
     */
    @Override
    public void run() {
        AppBootstrap.init();
        byte[] in = new byte[4096];
        while (!phone.shuttingDown) {
            Socket s = socket;
            if (s == null || s.isClosed() || forceNewSock) {
                // Waiting in 100 ms steps lets a shutdown end the wait early instead of after the
                // full back-off.
                for (long waited = 0; waited < backoff && !phone.shuttingDown; waited += 100) {
                    TunnelUtil.pause(100);
                }
                if (!phone.shuttingDown) {
                    connect();
                }
                continue;
            }
            try {
                // A result of -1 means the server ended the stream. A read timeout just loops
                // again, and any other I/O error closes the socket so the next pass reconnects.
                if (s.getInputStream().read(in) < 0) {
                    phone.log(4, "EVENT,tunnel closed by server");
                    close(s);
                }
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                close(s);
            }
        }
        close(socket);
    }
}
