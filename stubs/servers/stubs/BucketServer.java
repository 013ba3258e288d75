// Stand-in for the YSmartSensor bucket test server (tssensor.weltalin.co.jp): hands out a test ID computed from the B cookie and the requested app path.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class BucketServer {
    public static final String HOST = "tssensor.weltalin.co.jp";

    /** One answered request: its path, Cookie and User-Agent headers and the test ID handed out. */
    public static final class Request {
        public final String path;
        public final String cookie;
        public final String userAgent;
        public final String testId;

        Request(String path, String cookie, String userAgent, String testId) {
            this.path = path;
            this.cookie = cookie;
            this.userAgent = userAgent;
            this.testId = testId;
        }
    }

    private static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();

    private BucketServer() {
    }

    public static void start() throws IOException {
        StubNetwork.register(HOST, BucketServer::handle);
    }

    public static List<Request> requests() {
        return REQUESTS;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith("/Android/")) {
            StubNetwork.send(exchange, 404, "");
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String b = null;
        for (String pair : String.valueOf(cookie).split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("B") && !kv[1].isEmpty() && !kv[1].equals("null")) {
                b = kv[1];
            }
        }
        if (b == null) {
            StubNetwork.send(exchange, 400, "no B cookie");
            return;
        }
        // the same browser and app always fall into the same one of 100 buckets
        String testId = "bkt" + Math.floorMod((b + path).hashCode(), 100);
        REQUESTS.add(new Request(path, cookie, exchange.getRequestHeaders().getFirst("User-Agent"), testId));
        try {
            StubNetwork.send(exchange, 200, new JSONObject().put("vtestid", testId).toString());
        } catch (JSONException e) {
            StubNetwork.send(exchange, 500, String.valueOf(e));
        }
    }
}
