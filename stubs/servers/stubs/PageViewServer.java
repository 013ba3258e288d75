// Stand-in for the page-view server (pv-tracker.example, plain http): counts page views and answers each with the B cookie of the view's hashed id.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PageViewServer {
    public static final String HOST = "pv-tracker.example";

    private static final AtomicInteger VIEWS = new AtomicInteger();
    /** Hashed id to the B cookie issued for it, so the same id gets the same cookie back. */
    private static final Map<String, String> COOKIES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private PageViewServer() {
    }

    public static void start() throws IOException {
        StubNetwork.register(HOST, PageViewServer::handle);
    }

    /** Makes the server unreachable. */
    public static void stop() {
        StubNetwork.unregister(HOST);
    }

    /** Page views counted so far. */
    public static int count() {
        return VIEWS.get();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String id = query.get("id");
        if (!"/p".equals(exchange.getRequestURI().getPath()) || id == null || query.get("t") == null) {
            StubNetwork.send(exchange, 400, "page view needs t and id");
            return;
        }
        VIEWS.incrementAndGet();
        String cookie = COOKIES.computeIfAbsent(id, k -> newCookie());
        exchange.getResponseHeaders().add("Set-Cookie",
                "B=" + cookie + "; expires=Tue, 02-Jun-2037 20:00:00 GMT; path=/; domain=.pv-tracker.example");
        StubNetwork.send(exchange, 200, "");
    }

    private static String newCookie() {
        StringBuilder cookie = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            cookie.append(Character.forDigit(RANDOM.nextInt(36), 36));
        }
        return cookie.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
