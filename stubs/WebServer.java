// Stand-in for the web server the phone talks to: the upload script HttpUploader posts recordings
// to (POST under /up/: the multipart file part is stored in postDir by its Content-Disposition name)
// and the download site for native libraries (GET: files from getDir, 404 when missing).
// Run: java stubs/WebServer.java <port> <getDir> <postDir>   (listens on 127.0.0.1)
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WebServer {
    public static HttpServer start(int port, File getDir, File postDir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", h -> {
            String path = h.getRequestURI().getPath();
            System.out.println(h.getRequestMethod() + " " + h.getRequestURI() + " " + h.getProtocol());
            h.getRequestHeaders().forEach((k, v) -> { if (k.startsWith("X-")) System.out.println(k + ": " + String.join(",", v)); });
            byte[] body = h.getRequestBody().readAllBytes();
            String b = new String(body, StandardCharsets.ISO_8859_1);
            File f = new File(getDir, path);
            int code = 404, n = b.indexOf("filename=\"");
            if (h.getRequestMethod().equals("POST") && path.startsWith("/up/") && n >= 0) {
                String type = h.getRequestHeaders().getFirst("Content-Type");
                String name = new String(b.substring(n + 10, b.indexOf('"', n + 10)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                int start = b.indexOf("\r\n\r\n", n) + 4;
                int end = b.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
                f = new File(postDir, new File(name).getName());
                Files.write(f.toPath(), Arrays.copyOfRange(body, start, end));
                System.out.println("stored " + f + " (" + (end - start) + " bytes)");
                body = new byte[0];
                code = 200;
            } else if (h.getRequestMethod().equals("GET") && f.isFile()) {
                body = Files.readAllBytes(f.toPath());
                code = 200;
            }
            h.sendResponseHeaders(code, code == 200 && body.length > 0 ? body.length : -1);
            if (code == 200 && body.length > 0) h.getResponseBody().write(body);
            h.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("WebServer on 127.0.0.1:" + s.getAddress().getPort());
    }
}
