package jp.co.weltalin.pv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;
import jp.co.weltalin.android.yssens.YSSensPvRequestListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PageViewServer;

@RunWith(RobolectricTestRunner.class)
public class PageViewTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PageViewTracker tracker = PageViewTracker.getInstance();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PageViewServer.start();
        // Each test gets a new listener that records into that test's events list.
        tracker.setListener(new PageViewListener() {
            public void onStart() { events.add("start"); }
            public void onSuccess() { events.add("success"); }
            public void onFail(int errorCode, String message) { events.add("fail " + errorCode); }
        });
    }

    @Test
    public void pageViewThroughYSSensPvRequestKeepsServersBCookie() throws Exception {
        int views = PageViewServer.count();
        YSSensPvRequest request = new YSSensPvRequest(context);
        request.setYSSensPvRequestListener(new YSSensPvRequestListener() {
            public void requestStart() { events.add("start"); }
            public void requestSuccess() { events.add("success"); }
            public void requestFail(YSSensPvRequestErrorInfo errorInfo) { events.add("fail"); }
        });
        request.pvRequest("YOUR_SPACE_ID", null);

        assertEquals(Arrays.asList("start", "success"), await());
        assertEquals(views + 1, PageViewServer.count());
        // The cookie the server set is stored, and it is also what the request returns.
        String bCookie = tracker.getBCookie();
        assertNotNull(bCookie);
        assertEquals(bCookie, tracker.getStoredBCookie(context));
        assertEquals(bCookie, request.getBcookie());
    }

    @Test
    public void filterLetsOneSendThroughInFiveSecondsAndRejectionsDoNotExtendIt() throws Exception {
        int views = PageViewServer.count();
        long first = System.currentTimeMillis();
        assertEquals(Arrays.asList("start", "success"), send(true));
        Thread.sleep(Math.max(0, first + 4000 - System.currentTimeMillis()));
        assertTrue(send(true).isEmpty());
        Thread.sleep(Math.max(0, first + 5500 - System.currentTimeMillis()));
        assertEquals(Arrays.asList("start", "success"), send(true));
        assertEquals(views + 2, PageViewServer.count());
    }

    @Test
    public void unansweredPageViewTellsListenerFailure() throws Exception {
        PageViewServer.stop();
        // With the server stopped, the listener is told of failure with code 502.
        assertEquals(Arrays.asList("start", "fail 502"), send(false));
    }

    private List<String> send(boolean needFilter) throws InterruptedException {
        tracker.sendPageView(context, "content", null, needFilter, false);
        return await();
    }

    /** Runs the posted task, then waits for the background send to report back. */
    private List<String> await() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 1000 rounds of 10 ms, and only while exactly one event is recorded. With
        // none, as after a filtered send, or with two, it stops at once.
        for (int i = 0; i < 1000 && events.size() == 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list is copied before clearing, so the next call starts from an empty list.
        List<String> result = new ArrayList<>(events);
        events.clear();
        return result;
    }
}
