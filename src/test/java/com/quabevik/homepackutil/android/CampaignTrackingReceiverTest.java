/*
 * Sends an install referrer broadcast to the app's campaign receiver and checks that each utm pair
 * is kept in ReferrerPrefs. It then waits until the stats server holds an install event and the
 * external cache directory is empty. The event carries the package, the referrer map and the
 * homepack id from the bundled asset XML.
 */
package com.quabevik.homepackutil.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.HomepackApkInstallEvent;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingReceiverTest {

    @Test
    public void installReferrerIsSavedAndSentToStatsServer() throws Exception {
        StatsServer.start();
        // Clearing events left by earlier tests makes the count of one below belong to this test.
        StatsServer.clear();
        Context context = RuntimeEnvironment.getApplication();

        // Naming the package delivers the broadcast to this app's receiver, and idling the main
        // looper delivers it.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=play&utm_medium=banner"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("play", ReferrerPrefs.get(context, "utm_source"));
        assertEquals("banner", ReferrerPrefs.get(context, "utm_medium"));

        // the flush check runs after its delay; the flush itself on the client's background thread
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // Polls at most 500 × 20 ms, about 10 s, until the server has an event and the cache
        // directory holds no queued files.
        for (int i = 0; i < 500 && (StatsServer.events().isEmpty() || context.getExternalCacheDir().list().length > 0); i++)
            Thread.sleep(20);

        List<Event> events = StatsServer.events();
        assertEquals(1, events.size());
        HomepackApkInstallEvent event = (HomepackApkInstallEvent) events.get(0);
        assertEquals(context.getPackageName(), event.getPackageName());
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, event.getVersionCode());
        // Map.equals ignores order, so only the pairs matter.
        Map<String, String> referer = new LinkedHashMap<String, String>();
        referer.put("utm_source", "play");
        referer.put("utm_medium", "banner");
        assertEquals(referer, event.getReferer());
        try (InputStream in = context.getAssets().open("homepack/homepack_id.xml")) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The regex keeps the digits between the last ">" and the following "<", so "<id> 42
            // </id>" gives 42.
            assertEquals(Long.parseLong(xml.replaceAll("(?s).*>\\s*(\\d+)\\s*<.*", "$1")), event.getHomepackId());
        }
        // the store was cleared once the server accepted
        assertArrayEquals(new String[0], context.getExternalCacheDir().list());
    }
}
