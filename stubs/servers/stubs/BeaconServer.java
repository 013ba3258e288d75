// Stand-in for the YSmartSensor beacon servers (beacon.weltalin.co.jp, beacon-stg.weltalin.co.jp, beacon-dev.weltalin.co.jp): keeps every batch it receives, decoded.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconServer {
    public static final String[] HOSTS = {
        "beacon.weltalin.co.jp", "beacon-stg.weltalin.co.jp", "beacon-dev.weltalin.co.jp"};

    /** One received batch: the host it was sent to, its batch parameters and its events. */
    public static final class Batch {
        public final String host;
        public final JSONObject params;
        public final JSONArray events;

        Batch(String host, JSONObject params, JSONArray events) {
            this.host = host;
            this.params = params;
            this.events = events;
        }
    }

    private static final List<Batch> BATCHES = new CopyOnWriteArrayList<>();

    private BeaconServer() {
    }

    /** Answers for the three hosts (again, after StubNetwork.unregister). */
    public static void start() throws IOException {
        for (String host : HOSTS) {
            StubNetwork.register(host, BeaconServer::handle);
        }
    }

    public static List<Batch> batches() {
        return BATCHES;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/v1/batch".equals(exchange.getRequestURI().getPath())) {
            StubNetwork.send(exchange, 404, "");
            return;
        }
        byte[] body = StubNetwork.body(exchange);
        if ("deflate".equals(exchange.getRequestHeaders().getFirst("X-Compression"))) {
            byte[] packed = Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
            try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(packed))) {
                body = in.readAllBytes();
            }
        }
        try {
            JSONObject batch = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONArray events = batch.getJSONArray("events");
            BATCHES.add(new Batch(StubNetwork.host(exchange), batch.getJSONObject("params"), events));
            StubNetwork.send(exchange, 200, new JSONObject().put("status", "OK").put("count", events.length()).toString());
        } catch (JSONException e) {
            StubNetwork.send(exchange, 400, String.valueOf(e));
        }
    }
}
