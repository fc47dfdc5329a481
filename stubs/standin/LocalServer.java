/*
 * The part the stand-in servers share: an HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver), on a given port or a free one (0), that can be stopped and started
 * again on the same port with what it holds.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LocalServer {
    private int mPort;
    private HttpServer mServer;

    protected LocalServer(int port) {
        mPort = port;
    }

    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mPort = mServer.getAddress().getPort();
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    LocalServer.this.handle(exchange, readAll(exchange.getRequestBody()));
                } catch (Exception e) {
                    respond(exchange, 500, e.toString());
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** host:port, as the plug-in's settings take it. */
    public String host() {
        return "127.0.0.1:" + mPort;
    }

    protected abstract void handle(HttpExchange exchange, byte[] body) throws Exception;

    protected static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The fields of a query string or a form body (name=value&..., URL-encoded). */
    protected static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
