// Stand-in for the network between the app and its servers: one HTTP server on 127.0.0.1:80 that
// hands each request to the stand-in server registered for the request's Host header. The JVM
// resolves the servers' names to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubNetwork {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StubNetwork() {
    }

    /** Starts the server once; later calls only register. */
    public static synchronized void register(String host, HttpHandler handler) throws IOException {
        HOSTS.put(host, handler);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", StubNetwork::route);
            server.start();
        }
    }

    /** Stops answering for the host: its requests then get 502, as from an unreachable server. */
    public static void unregister(String host) {
        // Clients then get an HTTP 502 response, whereas a host that truly cannot be reached gives
        // a connection error.
        HOSTS.remove(host);
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = host(exchange);
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) {
                send(exchange, 502, "no server for " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The host the request was sent to, from its Host header without the port. */
    public static String host(HttpExchange exchange) {
        return String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
