package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the config and resource server: a small HTTP server on loopback that serves the
 * files of one folder by their path (the host of the request is ignored, so the app's own
 * addresses reach it through the JVM's http.proxyHost and http.proxyPort). A missing file is a
 * 404.
 */
public final class FileServer {
    private final HttpServer server;
    private final File root;

    public FileServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    /** The served folder. */
    public File root() {
        return root;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's plain-HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
