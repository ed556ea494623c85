/*
 * Holds the single phone instance with its settings and runtime state, and starts the program.
 * main loads a properties file into the public fields and, when a tunnel server is set, connects
 * and starts the tunnel thread and sender. It then opens the command server, starts the NAT
 * checker and opens the window when a display exists. Finally it waits on the instance until
 * shutdown sets shuttingDown and notifies it. Other classes read and write these public fields
 * directly; publicAddresses and the stats file are accessed under locks. The remaining methods are
 * logging, text, network, file and native-library helpers for the other classes.
 */
package quarivia;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.SwingUtilities;

/**
 * The phone core: one instance holding all settings and state, the start of the program, logging
 * and helpers. Settings file keys are the names of the public fields they set.
 */
public class TunnelUtil {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * object.
     */
    static TunnelUtil instance = null;

    // fields that hold one setting under several names; a key sets every name of its group
    static final String[][] SAME_SETTING = {{"cacheDir", "libCacheDir"}, {"webUrl", "libWebPath"},
        {"baseUrl", "serverUrl"}, {"extension", "remoteLibExtension"},
        {"logLevel", "debugLevel", "traceLevel"}, {"fileSeparator", "pathSeparator"}};

    // settings
    public int logLevel = 5;
    /**
     * The settings loader sets debugLevel and traceLevel together with logLevel, but log compares
     * only against logLevel.
     */
    public int debugLevel = 5;
    public int traceLevel = 5;
    /**
     * Port passed to the command server's listen; main prints the value listen returns.
     */
    public int commandPort = 17170;
    public String server = "";
    /**
     * Written as host:port. The tunnel thread splits it at the last colon, and when it is empty
     * main starts neither the tunnel thread nor the sender.
     */
    public String tunnelServer = "";
    /**
     * Text from which the tunnel's AES key is derived on every connect.
     */
    public String tunnelKey = "";
    public String natServer = "";
    public String domain = "";
    /**
     * These static settings belong to the class. loadSettings still sets them through reflection,
     * since Field.set ignores its object argument for static fields.
     */
    public static String serverHostA = "";
    public static String serverHostB = "";
    public static int natType = 0;
    public static boolean preferHighPorts = false;
    public static int mediaenchLevel = 0;
    public int mediaenchWaitMs = 3000;
    public boolean randomPort = false;
    public boolean fullRange = false;
    public int mappedPort = 0;
    public int upnpPort = 0;
    public String uploadUrl = "";
    public String defaultUploadUrl = "";
    public String webUrl = "";
    public String libWebPath = "";
    public String baseUrl = "";
    public String serverUrl = "";
    public String cacheDir = "";
    public String libCacheDir = "";
    // SHA-256 (hex) of the native libraries that may load from the cache folder or the web, comma-separated
    public String libSha256 = "";
    public int cacheVersion = 1;
    public String extension = "";
    public String remoteLibExtension = "";
    public int fallbackCount = 0;
    public String fallbackBase = "";
    /**
     * Both default to the platform's file separator, not the path-list separator, and one settings
     * key sets both.
     */
    public String fileSeparator = File.separator;
    public String pathSeparator = File.separator;
    public boolean use32BitJniLib = false;
    public static int volumeLevel = 0;
    public boolean debugMode = false;
    public boolean lowCpuMode = false;
    public int autoBitrateMode = 0;
    public int opusFec = -1;
    public int opusDtx = -1;
    public int opusVbr = -1;
    public int opusSampleRate = -1;
    public int opusBitrate = -1;
    public int opusBandwidth = -1;
    public int opusPacketLoss = -1;
    public int opusComplexity = -1;
    public int bandwidth = 0;
    public int bandwidthLimit = 0;
    public int doubleSendMode = 0;
    public int extraSendBlock = 0;
    public int maxPacketSize = 1400;
    public int enableTricks = 0;
    public int mode2 = 0;
    public int burstMode = 0;
    public int activeStreams = 0;

    // state
    public boolean shuttingDown = false;
    public SimpleTcpServer commandServer = null;
    public quarivia_2 form = null;
    /**
     * Shared source for randomRange.
     */
    public Random random = new Random();
    /**
     * Set by main or by a NATCHECK command; the window enables its Check NAT item only while this
     * is null.
     */
    public NatChecker natThread = null;
    public long natTimer = 0;
    public int natState = 0;
    public int natFlag = 0;
    public boolean natFailed = false;
    public boolean portDenied = false;
    public int savedPort = 0;
    public int publicPort = 0;
    public int publicPortHint = 0;
    public String publicIp = "";
    public String publicIpHint = "";
    public String externalIp = "";
    /**
     * Every access shown here locks the list itself: addPublicAddress and the NATCHECK answer.
     */
    public List<String> publicAddresses = new ArrayList<String>();
    public int bindPort = 0;
    public int lastBindPort = 0;
    public long lastReceive = 0;
    public int year = 0;
    public int month = 0;
    public long nextDateCheck = 0;
    public Mediaench mediaench = null;
    /**
     * Incremented by each successful TunnelThread.connect.
     */
    public static int connCount = 0;
    public static int commBusy = 0;
    public static int commState = 0;
    public static int errorCount = 0;
    public static int recFailCount = 0;
    public static int playFailCount = 0;
    public String pendingUploadFile = "";
    public static int uploadCounter = 0;
    public boolean opusFailed = false;
    public long opusLoadTime = 0;
    public Object opusLock = new Object();
    public int codecLoadState = 0;
    public int libCopyIndex = 0;
    public ClientInfo clientInfo = null;
    public TunnelThread tunnelThread = null;
    public TunnelSender tunnelSender = null;
    public long sentBytes = 0;
    public long lastDelayTime = 0;

    public static synchronized TunnelUtil getInstance() {
        if (instance == null) {
            instance = new TunnelUtil();
        }
        return instance;
    }

    /**
     * The settings path is the first argument, or quarivia.properties in the working directory.
     * The tunnel connects once synchronously before its thread starts, so a first failure already
     * doubles the back-off.
     */
    public static void main(String[] args) {
        TunnelUtil phone = getInstance();
        phone.loadSettings(args.length > 0 ? args[0] : "quarivia.properties");
        if (phone.tunnelServer.length() > 0) {
            phone.clientInfo = new ClientInfo();
            phone.tunnelThread = new TunnelThread(phone);
            phone.tunnelThread.connect();
            phone.tunnelThread.start();
            phone.tunnelSender = new TunnelSender(phone);
            phone.tunnelSender.start();
        }
        phone.commandServer = new SimpleTcpServer(phone, new Endpoint());
        System.out.println("command port " + intToString(phone.commandServer.listen(phone.commandPort)));
        phone.natThread = new NatChecker(phone);
        phone.natThread.start();
        if (!GraphicsEnvironment.isHeadless()) {
            // The window is built on the Swing event thread, and form stays null until that runs,
            // so sendEvent skips the window before then.
            SwingUtilities.invokeLater(() -> phone.form = new quarivia_2(phone));
        }
        // Waits on the instance monitor. shutdown sets the flag and notifies under the same lock,
        // and the loop absorbs spurious wake-ups and interrupts.
        synchronized (phone) {
            while (!phone.shuttingDown) {
                try {
                    phone.wait();
                } catch (InterruptedException e) {}
            }
        }
        // System.exit ends the process even while worker threads are still running.
        System.exit(0);
    }

    /**
     * A missing or unreadable file is logged and leaves the fields unchanged. Each key maps to its
     * SAME_SETTING group, or to itself, and every name gets the value through reflection, parsed
     * by field type. For example, logLevel=3 sets logLevel, debugLevel and traceLevel to 3. A key
     * with no public field, or a value that does not parse, is logged per name and skipped.
     */
    public void loadSettings(String path) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (Throwable t) {
            logException(2, "settings " + path, t);
        }
        for (String key : p.stringPropertyNames()) {
            String[] names = {key};
            // A key that appeared in several groups would take the last one; each name currently
            // appears in exactly one group.
            for (String[] group : SAME_SETTING) {
                if (Arrays.asList(group).contains(key)) {
                    names = group;
                }
            }
            for (String name : names) {
                try {
                    Field f = TunnelUtil.class.getField(name);
                    // Values are trimmed, so trailing spaces in the file do not break number
                    // parsing.
                    String v = p.getProperty(key).trim();
                    Class<?> type = f.getType();
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text,
                    // such as "yes", becomes false without an error.
                    f.set(this, type == int.class ? (Object) Integer.parseInt(v) : type == long.class ? (Object) Long.parseLong(v)
                        : type == boolean.class ? (Object) Boolean.parseBoolean(v) : v);
                } catch (Throwable t) {
                    logException(2, "setting " + name, t);
                }
            }
        }
    }

    /**
     * The flag is set and main is notified under the instance lock. The other components are then
     * stopped outside the lock, each skipped if it was never created. The tunnel thread gets no
     * call; it sees shuttingDown in its loop and closes its socket.
     */
    public void shutdown() {
        synchronized (this) {
            shuttingDown = true;
            notifyAll();
        }
        if (natThread != null) {
            natThread.cancel();
        }
        if (mediaench != null) {
            mediaench.shutdown();
        }
        if (commandServer != null) {
            commandServer.markStopped();
            commandServer.close();
        }
        if (tunnelSender != null) {
            tunnelSender.requestStop();
        }
    }

    // logging

    public void log(int level, String text) {
        // Lower levels are more important: a message prints only when its level is at most
        // logLevel, so with the default 5, level-6 traces are dropped.
        if (level <= logLevel) {
            // SimpleDateFormat instances must not be shared between threads, so each call creates
            // its own.
            System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
        }
    }

    public void logException(int level, String where, Throwable t) {
        log(level, "ERROR," + where + " " + t);
    }

    public static void logFatal(String text) {
        // Goes to standard error whatever logLevel is.
        System.err.println(text);
    }

    public void trace(String text) {
        log(6, "TRACE," + text);
    }

    public void traceThread(String text) {
        trace(text + " " + Thread.currentThread().getName());
    }

    public void beginPhase(String text) {
        trace("begin " + text);
    }

    public void endPhase(String text) {
        trace("end " + text);
    }

    /**
     * Logs at level 4, then shows the text in the window and sends it with CRLF over the command
     * server, each only when present.
     */
    public void sendEvent(String text) {
        log(4, text);
        if (form != null) {
            form.showLine(text);
        }
        if (commandServer != null) {
            commandServer.send(text + "\r\n");
        }
    }

    // tunnel state

    public boolean isOpen() {
        // True only while the tunnel socket exists, is open and is not marked for replacement.
        return tunnelThread != null && tunnelThread.canSend();
    }

    public boolean isClosing() {
        return shuttingDown;
    }

    public void onOpen(String where) {
        log(4, "EVENT,tunnel open " + where);
        sendEvent("TUNNEL,open");
    }

    public void onClose(String where) {
        log(4, "EVENT,tunnel closed " + where);
        sendEvent("TUNNEL,closed");
    }

    public void onStart(String where) {
        log(4, "EVENT,tunnel connecting " + where);
        sendEvent("TUNNEL,connecting");
    }

    public int getBandwidth() {
        return bandwidth;
    }

    // text and number helpers

    public static String intToString(int i) {
        return Integer.toString(i);
    }

    public static String longToString(long l) {
        return Long.toString(l);
    }

    /**
     * Any failure, including a null s, gives def; the input is trimmed first, so " 42 " gives 42.
     */
    public static int parseIntOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char from 0 to 255 and back, so bytesToString and
     * stringToBytes round-trip any byte array.
     */
    public static String bytesToString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    public static byte[] stringToBytes(String s, boolean nulTerminated) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        // With nulTerminated the copy is one byte longer, and copyOf fills that last byte with 0.
        return nulTerminated ? Arrays.copyOf(b, b.length + 1) : b;
    }

    public static String decodeIpBytes(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return bytesToString(b, off, end - off);
    }

    /**
     * Splits on NUL and drops empty pieces, so repeated or trailing NULs add no names: "a\0\0b\0"
     * gives "a,b".
     */
    public static String decodeDevList(byte[] b, int off, int len) {
        List<String> names = new ArrayList<String>();
        for (String name : bytesToString(b, off, len).split("\0")) {
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return String.join(",", names);
    }

    public static String formatDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String formatTime() {
        return new SimpleDateFormat("HH-mm-ss").format(new Date());
    }

    public static String formatDateTime() {
        return formatDate() + "_" + formatTime();
    }

    public String replaceToken(String s, String token, String value) {
        return s.replace(token, value);
    }

    public String formatValue(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Returns server for one id and null for every other.
     */
    public Object getConfig(int id) {
        return id == 5343 ? server : null;
    }

    public String getProperty(String name) {
        String v = System.getProperty(name);
        return v == null ? "" : v;
    }

    /**
     * Inclusive at both ends: randomRange(5, 7) returns 5, 6 or 7. When max is less than min,
     * nextInt gets a bound of zero or less and throws.
     */
    public int randomRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Interrupts are swallowed and the sleep resumes, so a call lasts at least ms even if the
     * thread is interrupted.
     */
    public static void pause(long ms) {
        long end = now() + ms;
        while (now() < end) {
            try {
                Thread.sleep(Math.max(1, end - now()));
            } catch (InterruptedException e) {}
        }
    }

    // network helpers

    public static byte[] probePacket(String tag) {
        return stringToBytes(tag, false);
    }

    public String resolveName(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * timeoutSeconds and flag are not used. Dotted IPv4 text is returned unchanged; anything else
     * goes through a DNS lookup and gives an empty string on failure.
     */
    public String resolveHost(String host, int timeoutSeconds, boolean flag) {
        return isValidIp(host) ? host : resolveName(host);
    }

    public boolean isValidIp(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public boolean isPublicIp(String ip) {
        try {
            // getByName runs before the syntax check, so a host name may be looked up in DNS even
            // though isValidIp then rejects it.
            InetAddress a = InetAddress.getByName(ip);
            return isValidIp(ip) && !a.isSiteLocalAddress() && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && !a.isAnyLocalAddress();
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean isLocalAddress(String ip) {
        try {
            // True when some local network interface carries this address; lookup errors give
            // false.
            return NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public String addressKey(InetAddress address) {
        return address.getHostAddress();
    }

    public String localIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Throwable t) {
            return "127.0.0.1";
        }
    }

    public void addPublicAddress(String address) {
        // Keeps the list free of duplicates.
        synchronized (publicAddresses) {
            if (!publicAddresses.contains(address)) {
                publicAddresses.add(address);
            }
        }
    }

    public void setExternalAddress(String ip) {
        // The first address reported becomes publicIp; later ones are only added to the list.
        if (publicIp.length() < 1) {
            publicIp = ip;
        }
        addPublicAddress(ip);
    }

    public int getUpnpPort() {
        // upnpPort takes priority when it is positive; otherwise bindPort is used.
        return upnpPort > 0 ? upnpPort : bindPort;
    }

    public String decodeDate(String s) {
        return s.trim();
    }

    // stored counters

    File statFile() {
        // Counters are stored in quarivia-stat.properties under cacheDir, or under the per-user
        // default folder when cacheDir is empty.
        return new File(cacheDir.length() > 0 ? cacheDir : defaultCacheDir(), "quarivia-stat.properties");
    }

    // the cache folder when cacheDir is not set: this user's own, which other users cannot write to
    public String defaultCacheDir() {
        File dir = new File(getProperty("user.home"), ".quarivia");
        // The mkdirs result is ignored; if the folder cannot be made, stat reads fall back to
        // their defaults and writes are logged as failures.
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Synchronized with setStatInt, so within this instance a read never overlaps a write. A
     * missing file, missing key or non-number gives def.
     */
    public synchronized int getStatInt(String name, int def) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(statFile())) {
            p.load(in);
        } catch (Throwable t) {
            return def;
        }
        return parseIntOr(p.getProperty(name, ""), def);
    }

    /**
     * Rewrites the whole file: existing counters are kept, a missing or unreadable file starts
     * empty, and a failed write is only logged.
     */
    public synchronized void setStatInt(String name, int value) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(statFile())) {
            p.load(in);
        } catch (Throwable t) {}
        p.setProperty(name, intToString(value));
        try (OutputStream out = new FileOutputStream(statFile())) {
            p.store(out, null);
        } catch (Throwable t) {
            logException(3, "setStatInt", t);
        }
    }

    // native libraries and files

    public boolean canUseMediaench() {
        // False once a Mediaench exists or when native loading is not possible.
        return mediaench == null && canLoadNative();
    }

    public boolean canLoadNative() {
        return !isRemoteContext();
    }

    public boolean isRemoteContext() {
        // Code loaded from an http or https location counts as remote, which turns off native
        // loading.
        return getCodeBase().startsWith("http");
    }

    public String getCodeBase() {
        try {
            return TunnelUtil.class.getProtectionDomain().getCodeSource().getLocation().toString();
        } catch (Throwable t) {
            return "";
        }
    }

    public boolean isX86() {
        // Matches only the exact names x86 and i386 through i686, so amd64 is not counted.
        return getProperty("os.arch").matches("x86|i[3-6]86");
    }

    public boolean is32Bit() {
        // Counts as 32-bit when the architecture is in that x86 set or the JVM reports a 32-bit
        // data model; if that property is absent, getProperty gives an empty string and only the
        // architecture decides.
        return isX86() || getProperty("sun.arch.data.model").equals("32");
    }

    public boolean isMac() {
        return getProperty("os.name").toLowerCase().contains("mac");
    }

    public boolean useWebLoad(String url) {
        return url.length() > 0;
    }

    public String getLibExtension() {
        String os = getProperty("os.name").toLowerCase();
        // Any os.name containing "win" gives dll, a Mac gives dylib, and every other system gives
        // so.
        return os.contains("win") ? "dll" : isMac() ? "dylib" : "so";
    }

    public boolean fileExists(String path, int minBytes) {
        File f = new File(path);
        // minBytes lets callers reject truncated files; a directory never counts.
        return f.isFile() && f.length() >= minBytes;
    }

    // true unless the file is a readable regular file whose SHA-256 is one of libSha256
    public boolean isInvalidFile(String path) {
        File f = new File(path);
        try {
            // libSha256 is lower-cased and split on commas with any surrounding spaces, so "ABC ,
            // def" allows abc and def. HexFormat writes lowercase hex, so the comparison matches
            // case-insensitively. Any read or digest error counts as invalid.
            return !(f.isFile() && Arrays.asList(libSha256.toLowerCase().split("\\s*,\\s*")).contains(
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())))));
        } catch (Throwable t) {
            return true;
        }
    }

    public boolean copyFile(String src, String dst) {
        try {
            // Overwrites dst if it already exists.
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Throwable t) {
            logException(3, "copyFile " + src, t);
            return false;
        }
    }

    public URL toUrl(String text) {
        try {
            // Malformed text gives null, which callers have to check for.
            return new URL(text);
        } catch (Throwable t) {
            return null;
        }
    }

    // a mode-2 upload's file is the phone's temporary copy
    public void processUploadedFile(String path) {
        // The result of delete is ignored, so a file that cannot be removed stays in place without
        // any log entry.
        new File(path).delete();
    }
}
