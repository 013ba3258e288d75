// Stand-in for the homepackbuzz stats server (stats.service.example) that the stats client posts events to.
package stubs;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.transport.EventsSerializedForm;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * POST /events takes an EventsSerializedForm in JSON from the registered client (HTTP Basic) and
 * keeps its events; GET /events lists them, one line each. Anything else is refused.
 */
public final class StatsServer {
    public static final String HOST = "stats.service.example";
    /** The one client the server knows: the credentials ReferrerSender sets. */
    private static final String CLIENT_CREDENTIALS = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

    private static final List<Event> EVENTS = new ArrayList<>();

    private StatsServer() {
    }

    public static void start() throws IOException {
        StubNetwork.register(HOST, StatsServer::handle);
    }

    public static void stop() {
        StubNetwork.unregister(HOST);
    }

    /** The events received so far. */
    public static synchronized List<Event> events() {
        return new ArrayList<>(EVENTS);
    }

    public static synchronized void clear() {
        EVENTS.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"/events".equals(exchange.getRequestURI().getPath())) {
            StubNetwork.send(exchange, 404, "not found");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(CLIENT_CREDENTIALS.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(authorization)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stats\"");
            StubNetwork.send(exchange, 401, "client credentials required");
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        if ("GET".equals(exchange.getRequestMethod())) {
            StringBuilder listing = new StringBuilder();
            for (Event event : events())
                listing.append(event.getClass().getSimpleName()).append(' ').append(mapper.writeValueAsString(event)).append('\n');
            StubNetwork.send(exchange, 200, listing.toString());
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubNetwork.send(exchange, 405, "method not allowed");
            return;
        }
        Collection<Event> received;
        try {
            received = EventsSerializedForm.deserialize(mapper.readValue(StubNetwork.body(exchange), EventsSerializedForm.class));
        } catch (IOException | RuntimeException e) {
            StubNetwork.send(exchange, 400, "bad events: " + e);
            return;
        }
        synchronized (StatsServer.class) {
            EVENTS.addAll(received);
        }
        StubNetwork.send(exchange, 200, "accepted " + received.size());
    }
}
