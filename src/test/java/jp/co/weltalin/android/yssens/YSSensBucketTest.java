package jp.co.weltalin.android.yssens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.Properties;

import jp.co.weltalin.pv.lib.BCookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BucketServer;
import stubs.StubNetwork;

@RunWith(RobolectricTestRunner.class)
public class YSSensBucketTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the shared manager that other test classes use, put back after each test.
     */
    private SensManager saved;

    @Before
    public void setUp() throws Exception {
        BucketServer.start();
        saved = SensManager.instance;
        SensManager.instance = null;
        SensManager.getInstance().init(app, YSSensBeaconerTest.props());
        YSSensBeaconerTest.await(() -> SensManager.getInstance().getBuffer() != null);
    }

    @After
    public void tearDown() {
        SensManager.instance = saved;
    }

    /** Stores (or with null removes) the B cookie and makes SensCommon read it again. */
    private void bCookie(String value) {
        BCookieManager.storeBCookie(app, value);
        String userAgent = SensCommon.userAgent;
        SensCommon.userAgent = null;
        // The user agent is cleared only while the cookie is reloaded, then put back as it was.
        SensCommon.loadCookieB();
        SensCommon.userAgent = userAgent;
    }

    private void savedId(String testId, long savedAt) {
        SharedPreferences prefs = app.getSharedPreferences("YSSensBucket", Context.MODE_PRIVATE);
        // commit writes synchronously, so the next request already sees the stored values.
        prefs.edit().putString("vtestid", testId).putLong("updated_time", savedAt).commit();
    }

    private static Properties option(String key, String value) {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }

    /**
     * The first call fetches an ID using the cookie and a user agent. The second finds it fresh
     * and answers keepWithSuccess without sending a request.
     */
    @Test
    public void requestTestIdFetchesTheIdForTheBCookieAndKeepsItWhileFresh() {
        bCookie("bc-1");
        YSSensBucket bucket = new YSSensBucket();
        int before = BucketServer.requests().size();
        assertEquals(YSSensBucket.updateWithSuccess, bucket.requestTestID());
        BucketServer.Request r = BucketServer.requests().get(before);
        assertEquals("/Android/" + app.getPackageName() + "/1", r.path);
        assertEquals("B=bc-1", r.cookie);
        assertNotNull(r.userAgent);
        assertEquals(r.testId, bucket.getTestID());
        assertEquals(YSSensBucket.keepWithSuccess, bucket.requestTestID());
        assertEquals(before + 1, BucketServer.requests().size());
    }

    /**
     * The bucket is made while no manager exists, and it still fetches and keeps an ID once the
     * sensor has started.
     */
    @Test
    public void aBucketMadeBeforeTheSensorStartsKeepsTheIdItFetches() throws Exception {
        SensManager.instance = null;
        YSSensBucket bucket = new YSSensBucket();
        SensManager.getInstance().init(app, YSSensBeaconerTest.props());
        YSSensBeaconerTest.await(() -> SensManager.getInstance().getBuffer() != null);
        bCookie("bc-3");
        int before = BucketServer.requests().size();
        assertEquals(YSSensBucket.updateWithSuccess, bucket.requestTestID());
        assertEquals(BucketServer.requests().get(before).testId, bucket.getTestID());
    }

    @Test
    public void requestTestIdReportsBadOptionsAndEachFailure() {
        YSSensBucket bucket = new YSSensBucket();
        for (String bad : new String[] {"", "x", "-1"}) {
            // An interval that is empty, not a number or negative is refused. 1.5 is accepted
            // below, so fractions of an hour are allowed.
            assertEquals(YSSensBucket.invalidOption, bucket.requestTestID(option(YSSensBucket.CONFIG_KEY_INTERVAL_IN_HOUR, bad)));
        }
        for (String bad : new String[] {"", "x", "0"}) {
            // A timeout of 0 is refused, as is empty or non-numeric text.
            assertEquals(YSSensBucket.invalidOption, bucket.requestTestID(option(YSSensBucket.CONFIG_KEY_TIMEOUT_IN_SEC, bad)));
        }
        long now = System.currentTimeMillis() / 1000;
        bCookie(null);
        // the interval is given in hours: an ID saved 2 hours ago is fresh for 3 hours, stale for 1.5
        savedId("old", now - 2 * 3600);
        assertEquals(YSSensBucket.keepWithSuccess, bucket.requestTestID(option(YSSensBucket.CONFIG_KEY_INTERVAL_IN_HOUR, "3")));
        assertEquals(YSSensBucket.keepWithFailureNoBCookie, bucket.requestTestID(option(YSSensBucket.CONFIG_KEY_INTERVAL_IN_HOUR, "1.5")));
        // Without a cookie, an empty ID saved now gives emptyWithFailure. One saved at time 0 is
        // stale and gives emptyWithFailureNoBCookie.
        savedId("", now);
        assertEquals(YSSensBucket.emptyWithFailure, bucket.requestTestID());
        savedId("", 0);
        assertEquals(YSSensBucket.emptyWithFailureNoBCookie, bucket.requestTestID());

        bCookie("bc-2");
        // With the host gone the request fails, and the request-error code depends on whether an
        // old ID is stored.
        StubNetwork.unregister(BucketServer.HOST);
        assertEquals(YSSensBucket.emptyWithFailureRequestError, bucket.requestTestID());
        savedId("old", 0);
        assertEquals(YSSensBucket.keepWithFailureRequestError, bucket.requestTestID());

        // With no active network the offline codes are returned instead, again split by whether an
        // ID is stored.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(YSSensBucket.keepWithFailureOffline, bucket.requestTestID());
        savedId("", 0);
        assertEquals(YSSensBucket.emptyWithFailureOffline, bucket.requestTestID());

        SensManager.instance = null;
        // With no manager at all, a new bucket reports that the sensor has not started.
        assertEquals(YSSensBucket.YSmartSensorNotStarted, new YSSensBucket().requestTestID());
    }
}
