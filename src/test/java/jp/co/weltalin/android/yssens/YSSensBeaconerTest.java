/*
 * Runs the sensor end to end under Robolectric, with BeaconServer standing in for the beacon hosts
 * and keeping every batch it decodes. The tests share one sensor through singletons, so
 * startSensor first drains what earlier tests left and records in seen how many batches had
 * already arrived. find then looks only at later batches, and awaitEvent keeps flushing and idling
 * the main looper until such a batch holds a matching event.
 */
package jp.co.weltalin.android.yssens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quabevik.homepack.lib.yjssens.SSensHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.BeaconServer;
import stubs.StubNetwork;

@RunWith(RobolectricTestRunner.class)
public class YSSensBeaconerTest {
    static final String SPACE_ID = "2080123456";
    private final Context app = RuntimeEnvironment.getApplication();
    /** Batches received before the current test started its sensor are not looked at. */
    private static int seen;

    /** What SSensHelper's test mode sets: plain http to the development beacon host, flush at once. */
    static Properties props() {
        Properties p = new Properties();
        p.setProperty("CONFIG_KEY_APP_SPACEID", SPACE_ID);
        p.setProperty("CONFIG_KEY_FLUSH_FREQUENCY_SECONDS", "0");
        p.setProperty("CONFIG_KEY_YQL_SERVER_PRODUCTION", "development");
        p.setProperty("CONFIG_KEY_SECURE_TRANSPORT", "0");
        return p;
    }

    /** The sensor starts once per sandbox (as the app does); later calls only make a new beaconer. */
    static SensManager startSensor(Context app) throws Exception {
        BeaconServer.start();
        SSensHelper.getInstance().setInitialSetting(app, SPACE_ID, true);
        SensManager m = SensManager.getInstance();
        // The buffer appears asynchronously, and until it is the SQLite one the drain below would
        // look at the wrong buffer.
        await(() -> m.getBuffer() instanceof SqliteEventBuffer);
        // Beacons that earlier tests left in the buffer are sent first, so none is taken for this test's.
        SqliteEventBuffer buffer = (SqliteEventBuffer) m.getBuffer();
        // The drain counts as done only when the buffer's queue and its stored rows are both empty
        // and no send is running. A batch still in flight could otherwise land after seen is
        // recorded and be taken for this test's.
        await(() -> flushUnless(buffer.queue.isEmpty() && buffer.getRowCount() == 0) && !EventSender.isSending());
        seen = BeaconServer.batches().size();
        return m;
    }

    /**
     * Polls for at most 15 seconds and then fails with "timed out". Each round idles the main
     * looper so tasks posted to it run, then sleeps 20 ms.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first matching event, in arrival order, among the batches received since seen,
     * or null when none matches yet.
     */
    static JSONObject find(Predicate<JSONObject> p) {
        for (BeaconServer.Batch b : BeaconServer.batches().subList(seen, BeaconServer.batches().size())) {
            for (int i = 0; i < b.events.length(); i++) {
                if (p.test(b.events.optJSONObject(i))) {
                    return b.events.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /** Asks for a flush while not done yet. */
    static boolean flushUnless(boolean done) {
        if (!done) {
            YSmartSensor.getInstance().flush();
        }
        // Returning the flag unchanged lets this serve as an await condition, so every poll that
        // still finds nothing asks for one more flush.
        return done;
    }

    /** Flushes until the stand-in has received an event that matches. */
    static JSONObject awaitEvent(Predicate<JSONObject> p) throws InterruptedException {
        await(() -> flushUnless(find(p) != null));
        return find(p);
    }

    /**
     * Matches by identity, not equality, so it finds the very batch the event object was decoded
     * from. Unlike find it searches all batches, and it gives null for an event not taken from
     * one.
     */
    static BeaconServer.Batch batchOf(JSONObject event) {
        for (BeaconServer.Batch b : BeaconServer.batches()) {
            for (int i = 0; i < b.events.length(); i++) {
                if (b.events.opt(i) == event) {
                    return b;
                }
            }
        }
        return null;
    }

    static String pp(JSONObject e, String key) {
        return e.optJSONObject("pageparams").optString(key);
    }

    static Predicate<JSONObject> with(String part, String key, String value) {
        // Compares as strings, so with("pageparams", "_E", "kept") matches an event whose
        // pageparams hold "_E":"kept".
        return e -> value.equals(e.optJSONObject(part).optString(key));
    }

    static YSSensMap map(Object... kv) {
        YSSensMap m = new YSSensMap();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    static YSSensList list(Object... items) {
        YSSensList l = new YSSensList();
        l.addAll(Arrays.asList(items));
        return l;
    }

    /**
     * Reads every row from index 0 into a JSON array and searches its compact text, so
     * hasRow(buffer, "kept") looks for "_E":"kept".
     */
    static boolean hasRow(SqliteEventBuffer buffer, String eventName) {
        JSONArray rows = new JSONArray();
        buffer.writeEvents(rows, new ArrayList<Integer>(), 0);
        return rows.toString().contains("\"_E\":\"" + eventName + "\"");
    }

    /** One flush on a worker thread (as the queue thread does), waited for. */
    static void flushNow(SensManager m) throws InterruptedException {
        Thread t = new Thread(m::flush);
        t.start();
        // join blocks until that flush returns, so the caller's next assertion sees its outcome.
        t.join();
    }

    /**
     * Sends a view, a click and an event through the helper in test mode. It then checks their
     * fields, that they share one A_sid, the host and batch parameters each arrived with, and that
     * the buffer empties afterwards.
     */
    @Test
    public void viewClickAndEventFromSSensHelperReachTheServerAndLeaveTheBuffer() throws Exception {
        SensManager m = startSensor(app);
        List<Object> told = new CopyOnWriteArrayList<>();
        YSmartSensor.getInstance().addObserver((o, arg) -> told.add(arg));
        SSensHelper helper = SSensHelper.getInstance();
        helper.doViewBeaconPreview(app, false);
        helper.doClickBeaconPreview(app, false);
        helper.doEventBeaconInstallReferrer("utm_source=test");

        JSONObject view = awaitEvent(with("pageparams", "pagetype", "preview"));
        JSONObject click = awaitEvent(with("clickinfo", "sec", "preview"));
        JSONObject event = awaitEvent(with("pageparams", "_E", "start_app"));
        String theme = "evangelion202004";

        assertEquals("lv", view.getString("etype"));
        assertEquals(Long.parseLong(SPACE_ID), view.getLong("spaceid"));
        String asid = pp(view, "A_sid");
        assertFalse(asid.isEmpty());
        assertEquals("on|0|0", pp(view, "_ol") + "|" + pp(view, "_do") + "|" + pp(view, "_bg"));
        JSONObject module = view.getJSONArray("linkdata").getJSONObject(0);
        assertEquals("preview", module.getString("m"));
        JSONObject link = module.getJSONArray("l").getJSONObject(0);
        assertEquals("dl_btn|" + theme + "|1", link.getString("slk") + "|" + link.getString("pos") + "|" + link.getString("_p"));

        assertEquals("cl", click.getString("etype"));
        JSONObject ci = click.getJSONObject("clickinfo");
        assertEquals("dl_btn|" + theme + "|1", ci.getString("slk") + "|" + ci.getString("pos") + "|" + ci.getString("_p"));
        assertEquals(asid, pp(click, "A_sid"));

        assertEquals("ev", event.getString("etype"));
        assertEquals("utm_source=test", pp(event, "referrer"));
        assertEquals(asid, pp(event, "A_sid"));

        // Each of these beacons went to the development host, and its batch carries service,
        // opttype, conttype and the app's package name.
        for (JSONObject e : new JSONObject[] {view, click, event}) {
            BeaconServer.Batch b = batchOf(e);
            assertEquals("beacon-dev.weltalin.co.jp", b.host);
            assertEquals("buzzhome_theme|smartphone|" + theme + "|" + app.getPackageName(),
                    b.params.getString("service") + "|" + b.params.getString("opttype") + "|"
                    + b.params.getString("conttype") + "|" + b.params.getString("_app"));
        }
        SqliteEventBuffer buffer = (SqliteEventBuffer) m.getBuffer();
        await(() -> flushUnless(buffer.getRowCount() == 0));
        assertEquals(0, buffer.getRowCount());
        assertFalse(told.isEmpty());
        // CONFIG_KEY_LOG_REPORT=1 (test mode): each beacon shows its toast
        assertEquals(3, ShadowToast.shownToastCount());
    }

    /**
     * Converts nested maps and lists into link data and checks the numbering. _p counts the links
     * from 1 within each module, and a click on a link the view already numbered reuses that
     * number.
     */
    @Test
    public void linkDataIsConvertedWithPositionIndexesThatClicksShare() throws Exception {
        startSensor(app);
        BeaconSender sender = new BeaconSender(app, "", SPACE_ID);
        YSSensMap bParams = map("pos", "2");
        YSSensList links = list("a", map("name", "b", "params", bParams), "c");
        // The first module is named by a string and the second by a map whose params become its
        // ylk. Among the keys, "_x" is refused and "page" is kept.
        sender.sendViewMap("lnk", map("linkData", list(map("mod", "m1", "links", links),
                map("mod", map("name", "m2", "params", map("k", "v")), "links", list("a"))),
                "keys", map("_x", "dropped", "page", "p1")));
        // "c" follows "b" in the same module, so it carries position "2"
        sender.sendClick("", "m1", "c", "2", null);
        sender.sendClick("", "m1", "z", null, null);
        // a module without links makes the whole link data invalid; the view still goes out
        sender.sendViewMap("bad", map("linkData", list(map("mod", "m1", "links", links), map("mod", "m3"))));

        JSONObject view = awaitEvent(with("pageparams", "_sn", "lnk"));
        assertEquals("p1", pp(view, "page"));
        assertFalse(view.getJSONObject("pageparams").has("_x")); // an invalid key is left out
        JSONArray l1 = view.getJSONArray("linkdata").getJSONObject(0).getJSONArray("l");
        // Worked numbers: a, b and c get _p 1, 2 and 3 in list order, and b also keeps the pos 2
        // from its params.
        assertEquals("a:1,b:2:2,c:3", l1.getJSONObject(0).getString("slk") + ":" + l1.getJSONObject(0).getString("_p")
                + "," + l1.getJSONObject(1).getString("slk") + ":" + l1.getJSONObject(1).getString("pos") + ":"
                + l1.getJSONObject(1).getString("_p") + "," + l1.getJSONObject(2).getString("slk") + ":"
                + l1.getJSONObject(2).getString("_p"));
        JSONObject m2 = view.getJSONArray("linkdata").getJSONObject(1);
        assertEquals("m2|v|1", m2.getString("m") + "|" + m2.getJSONObject("ylk").getString("k") + "|"
                + m2.getJSONArray("l").getJSONObject(0).getString("_p"));
        // Numbering writes nothing back into the caller's params map.
        assertFalse(bParams.containsKey("_p"));

        assertEquals("3", awaitEvent(with("clickinfo", "slk", "c")).getJSONObject("clickinfo").getString("_p"));
        JSONObject z = awaitEvent(with("clickinfo", "slk", "z")).getJSONObject("clickinfo");
        // "z" is not among m1's links, so it gets the number after m1's three and no pos.
        assertEquals("4", z.getString("_p"));
        assertFalse(z.has("pos"));
        assertEquals(0, awaitEvent(with("pageparams", "_sn", "bad")).getJSONArray("linkdata").length());
    }

    /**
     * Takes every beacon host away so sends fail, then checks that the buffered row survives a
     * flush and is deleted only once the hosts answer again.
     */
    @Test
    public void failedSendKeepsTheRowsUntilTheServerAcceptsThem() throws Exception {
        SensManager m = startSensor(app);
        SqliteEventBuffer buffer = (SqliteEventBuffer) m.getBuffer();
        for (String host : BeaconServer.HOSTS) {
            StubNetwork.unregister(host);
        }
        try {
            new YSSensBeaconer(app, "", SPACE_ID).doEventBeacon("kept", null);
            await(() -> hasRow(buffer, "kept"));
            flushNow(m);
            assertTrue(hasRow(buffer, "kept"));
        } finally {
            // This sits in finally so the hosts come back even if an assertion fails, since later
            // tests need them.
            BeaconServer.start();
        }
        flushNow(m);
        assertFalse(hasRow(buffer, "kept"));
        awaitEvent(with("pageparams", "_E", "kept"));
    }

    /**
     * Puts a fresh manager in place of the shared one and walks its buffer down each fallback
     * step, restoring the shared manager at the end.
     */
    @Test
    public void bufferFallsBackFromSqliteToMemoryToDirectSending() throws Exception {
        startSensor(app);
        SensManager saved = SensManager.instance;
        SensManager.instance = null;
        try {
            SensManager m = SensManager.getInstance();
            // no context yet: SQLite cannot open
            assertTrue(m.initSqliteBuffer());
            assertTrue(m.getBuffer() instanceof YSSensInMemoryEventBuffer);

            m.init(app, props());
            await(() -> m.getBuffer() instanceof SqliteEventBuffer);
            ((EventBuffer) m.getBuffer()).fallBack();
            assertTrue(m.getBuffer() instanceof YSSensInMemoryEventBuffer);

            YSSensInMemoryEventBuffer memory = (YSSensInMemoryEventBuffer) m.getBuffer();
            // a full memory buffer drops its oldest events down to its size (5 at least)
            YSSensInMemoryEventBuffer small = new YSSensInMemoryEventBuffer(1);
            // Seven events go into a buffer made with size 1. trim keeps the newest five, so of
            // IDs 1 to 7 only 3 to 7 remain.
            for (int i = 0; i < 7; i++) {
                EventRecord ev = new EventRecord();
                ev.populate(EventType.EVENT, i, null, null, null);
                small.handleEvent(ev);
            }
            small.trim();
            ArrayList<Integer> ids = new ArrayList<>();
            small.writeEvents(new JSONArray(), ids, 0);
            assertEquals(Arrays.asList(3, 4, 5, 6, 7), ids);
            small.cleanup();
            memory.cleanup();
            memory.deleteEvents(new ArrayList<>(Arrays.asList(1)));
            assertNull(m.getBuffer());

            YSSensPageParams p = new YSSensPageParams();
            p._put("_E", "direct");
            // With no buffer, addEvent still reports success and the event is sent directly; the
            // 42 passed here comes back as its spaceid.
            assertTrue(m.addEvent(EventType.EVENT, 42, p, null, null));
            await(() -> find(with("pageparams", "_E", "direct")) != null);
            assertEquals(42, find(with("pageparams", "_E", "direct")).getLong("spaceid"));
        } finally {
            SensManager.instance = saved;
        }
    }
}
