/*
 * Checks under Robolectric that an event whose flush fails stays stored and is sent with the next
 * flush once the server is reachable. The first flush runs with the stub server stopped and must
 * log "flush failed". After the restart, both events must arrive.
 */
package com.quabevik.aqua.homepackbuzz.stats.service.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.HomepackApkInstallEvent;
import com.quabevik.aqua.homepackbuzz.stats.service.client.HomepackbuzzStatsServiceClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidHomepackbuzzStatsServiceClientTest {

    @Test
    public void failedSendKeepsEventsForNextFlush() throws Exception {
        StatsServer.start();
        StatsServer.clear();
        // clear is called while the server runs; stopping it then leaves the first flush with no
        // server to reach.
        StatsServer.stop();
        Context context = RuntimeEnvironment.getApplication();
        AndroidHomepackbuzzStatsServiceClient client = new AndroidHomepackbuzzStatsServiceClient(context);
        client.setServerConfiguration(new HomepackbuzzStatsServiceClient.ServerConfiguration(StatsServer.HOST, -1, -1, null));
        client.setClientCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        client.initialize();

        client.getEventFactory().newHomepackApkInstall("a.b", "1", "k=v", 1L).done();
        // Runs the tasks queued on the main looper so the event is recorded and its flush starts.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // Polls for up to 500 × 20 ms = 10 s, because the flush finishes on another thread.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("HomepackbuzzStats").isEmpty(); i++)
            Thread.sleep(20);
        assertEquals("flush failed", ShadowLog.getLogsForTag("HomepackbuzzStats").get(0).msg);

        StatsServer.start();
        client.getEventFactory().newHomepackApkInstall("a.b", "1", "k=v", 2L).done();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        for (int i = 0; i < 500 && StatsServer.events().size() < 2; i++)
            Thread.sleep(20);
        List<Long> ids = new ArrayList<Long>();
        for (Event event : StatsServer.events())
            ids.add(((HomepackApkInstallEvent) event).getHomepackId());
        Collections.sort(ids);
        // Sorted ids [1, 2] show that event 1 from the failed flush went out together with event
        // 2.
        assertEquals(Arrays.asList(1L, 2L), ids);
    }
}
