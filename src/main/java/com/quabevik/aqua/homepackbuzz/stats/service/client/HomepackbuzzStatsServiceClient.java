package com.quabevik.aqua.homepackbuzz.stats.service.client;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.HomepackApkInstallEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.transport.EventsSerializedForm;
import com.quabevik.aqua.homepackbuzz.stats.service.client.android.repository.EventRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import org.codehaus.jackson.Base64Variants;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client of the homepackbuzz stats server: events made by its factory are stored by the client
 * and flushed to the server in batches.
 */
public abstract class HomepackbuzzStatsServiceClient {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, half an hour between flushes.
     */
    private static final long DEFAULT_FLUSH_INTERVAL = 30 * 60 * 1000L;
    /**
     * 10 * 1000 = 10,000 ms after the last submitted event.
     */
    private static final long DEFAULT_FLUSH_CHECK_DELAY = 10 * 1000L;

    private static final String EVENTS_PATH = "/events";

    /**
     * Where the server is; -1 for the http port and null for the context path mean the defaults (80
     * and the server root). Events are posted over http, so the https port is not used.
     */
    public static class ServerConfiguration {
        private final String host;
        private final int httpPort;
        private final String contextPath;

        public ServerConfiguration(String host, int httpPort, int httpsPort, String contextPath) {
            this.host = host;
            this.httpPort = httpPort == -1 ? 80 : httpPort;
            // Joined to EVENTS_PATH as is: "/stats" gives "/stats/events", so it takes no trailing
            // slash; null gives "/events".
            this.contextPath = contextPath == null ? "" : contextPath;
        }

        URL getEventsUrl() throws IOException {
            return new URL("http", host, httpPort, contextPath + EVENTS_PATH);
        }
    }

    private ServerConfiguration serverConfiguration;
    private String clientId;
    private String clientSecret;
    private long flushInterval = DEFAULT_FLUSH_INTERVAL;
    private long flushCheckDelay = DEFAULT_FLUSH_CHECK_DELAY;
    /**
     * An inner class bound to this client, so its events are submitted here.
     */
    private final EventFactory eventFactory = new EventFactory();

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setClientCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Least time in milliseconds between two flushes.
     */
    public void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

    protected long getFlushInterval() {
        return flushInterval;
    }

    /**
     * Time in milliseconds from a new event to the check whether to flush.
     */
    public void setFlushCheckDelay(long flushCheckDelay) {
        this.flushCheckDelay = flushCheckDelay;
    }

    protected long getFlushCheckDelay() {
        return flushCheckDelay;
    }

    /**
     * Call once the client is configured, before making events.
     */
    public abstract void initialize();

    public EventFactory getEventFactory() {
        return eventFactory;
    }

    /**
     * Fills the values every event shares, stores the event and has it flushed later.
     */
    protected abstract void submit(Event event);

    /**
     * Sends everything the repository holds, as one {@link EventsSerializedForm} in JSON, and
     * clears the repository once the server accepts it; otherwise the events stay stored.
     */
    protected void flush(EventRepository repository) throws IOException {
        // An empty repository returns without a request, which callers see as a successful flush.
        if (repository.getDataSize() == 0)
            return;
        // Read before sending; an event stored after this read and before clear() is deleted
        // unsent, so stores must not run alongside a flush.
        Collection<Event> events = repository.getAll();

        HttpURLConnection connection = (HttpURLConnection) serverConfiguration.getEventsUrl().openConnection();
        try {
            // Unset credentials are sent as the literal "null:null".
            String credentials = clientId + ":" + clientSecret;
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64Variants.MIME_NO_LINEFEEDS.encode(credentials.getBytes("UTF-8")));
            OutputStream out = connection.getOutputStream();
            try {
                new ObjectMapper().writeValue(out, EventsSerializedForm.serialize(events));
            } finally {
                out.close();
            }
            // Sends the request; every 2xx counts as accepted, e.g. 204, while -1 (no valid
            // response), 3xx and 5xx throw.
            int status = connection.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("stats server answered " + status);
        } finally {
            connection.disconnect();
        }
        // Reached only after a 2xx; any exception above keeps the stored events.
        repository.clear();
    }

    /**
     * Makes the events of this client; each is handed to the client by {@link PendingEvent#done()}.
     */
    public class EventFactory {
        public PendingEvent newHomepackApkInstall(String packageName, String version, String referrer, long homepackId) {
            return new PendingEvent(new HomepackApkInstallEvent(packageName, version, referrer, homepackId));
        }
    }

    public class PendingEvent {
        private final Event event;

        PendingEvent(Event event) {
            this.event = event;
        }

        /**
         * Each call submits the same event again, so calling it twice stores the event twice.
         */
        public void done() {
            submit(event);
        }
    }
}
