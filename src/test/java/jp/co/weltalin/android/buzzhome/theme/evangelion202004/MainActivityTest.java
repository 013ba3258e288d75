/*
 * Launches MainActivity under Robolectric with local HTTP servers for page views and beacons. It
 * checks the splash and the screenshot panels, the apply button's choice between importing into an
 * installed launcher and opening the store, the screen-on and notification entry points, the
 * install referrer reaching the store URI, and paging by swipe and indicator. Background loads run
 * on other threads, so the helpers settle and beacon run the main looper and poll. The field seen,
 * set in setUp, limits beacon searches to batches this test produced.
 */
package jp.co.weltalin.android.buzzhome.theme.evangelion202004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevik.homepack.lib.app.HomepackLibActivity;
import com.quabevik.homepack.lib.common.PreferenceManager;
import com.quabevik.homepack.lib.view.PagedView;
import com.quabevik.homepack.lib.view.PreviewView;
import com.quabevik.homepack.lib.yjssens.SSensHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.weltalin.android.yssens.YSmartSensor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BeaconServer;
import stubs.PageViewServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String IMPORT = StartApp.IMPORT_ACTION;
    private static final String BUZZHOME = "com.quabevik.aqua.launcher.buzzhome";
    /**
     * STORE ends just after "utm_medium%3D", so each test appends the medium it expects, such as
     * "theme_apk" or a stored referrer, and then REFERRER_REST.
     */
    private static final String STORE = "market://details?id=" + BUZZHOME + "&referrer=utm_source%3Dhomepack_play%26utm_medium%3D";
    private static final String REFERRER_REST = "%26utm_term%3Devangelion202004%26utm_content%3Dhomepack_20200401"
            + "%26utm_campaign%3D20200401%26utm_buzz%3Dhpkapk_jp.co.weltalin.android.buzzhome.theme.evangelion202004";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The number of beacon batches already received before this test, the first index beacon()
     * searches from.
     */
    private int seen;
    private JSONObject event; // the last beacon found

    @Before
    public void setUp() throws Exception {
        PageViewServer.start();
        BeaconServer.start();
        // Taken after the servers start and before any activity, so earlier tests' batches are
        // skipped.
        seen = BeaconServer.batches().size();
        // MainActivity starts the sensor for production; started first in test mode, its beacons
        // go to the development server stand-in instead (the activity's start is then a no-op).
        SSensHelper.getInstance().setInitialSetting(app, app.getString(R.string.spaceid), true);
    }

    @Test
    public void previewShowsPanelsAfterSplash() throws Exception {
        int views = PageViewServer.count();
        long start = SystemClock.uptimeMillis();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        View splash = a.findViewById(R.id.splash_group);
        // Idles to 1950 ms after the launch, however long setup itself took, at which point the
        // splash is still fully shown.
        idleFor(start + 1950 - SystemClock.uptimeMillis());
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(1f, splash.getAlpha(), 0f);
        // A further 100 ms beyond the configured splash duration is enough for the splash to be
        // gone.
        idleFor(100 + app.getResources().getInteger(R.integer.splash_screen_duration));
        assertEquals(View.GONE, splash.getVisibility());
        loaded(a);

        // The sensor was started in test mode by setUp.
        assertTrue(YSmartSensor.getInstance().isStarted());
        assertEquals(app.getString(R.string.spaceid), SSensHelper.getInstance().getSpaceId());
        PagedView pages = pages(a);
        assertEquals(3, pages.getChildCount());
        for (int i = 0; i < 3; i++) {
            Bitmap shot = ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap();
            // Every panel must hold a bitmap 160 px high.
            assertEquals(160, shot.getHeight()); // panel_i.png from the homepack's asset folder
        }
        assertSame(a.findViewById(R.id.indicator), pages.getPageIndicatorView());
        assertTrue(new PreferenceManager(a, a.getPackageName()).getPreferenceStartAppTime() > 0);
        // Waits for the page view server to see at least one request from this launch.
        settle(() -> PageViewServer.count() > views);
        BeaconServer.Batch batch = beacon("lv", "pagetype", "preview");
        assertEquals("buzzhome_theme", batch.params.optString("service"));
        assertEquals("smartphone", batch.params.optString("opttype"));
        assertEquals("evangelion202004", batch.params.optString("conttype"));
        assertEquals(app.getString(R.string.spaceid), event.optString("spaceid"));
    }

    @Test
    public void applyWithLauncherSendsImport() throws Exception {
        // Version 1070307 of the launcher package is accepted; oldBuzzhomeLauncherAsksForUpdate
        // shows that 1070306 is not.
        installLauncher(BUZZHOME, 1070307);
        MainActivity a = launch(new Intent());
        assertEquals(app.getString(R.string.apply), text(a, R.id.apply_button));

        Intent started = clickApply(a);
        assertEquals(IMPORT, started.getAction());
        assertEquals(a.getPackageName(), started.getStringExtra("packageName"));
        // The import intent names this package and its homepack id, "20200401".
        assertEquals("20200401", started.getStringExtra("homepackId"));
        beacon("cl", "sec", "preview", "slk", "apply_btn");
    }

    @Test
    public void applyWithoutLauncherOpensStore() throws Exception {
        MainActivity a = launch(new Intent());
        assertEquals(app.getString(R.string.press_download_button), text(a, R.id.info));
        assertEquals(app.getString(R.string.install), text(a, R.id.apply_button));

        // With no stored install referrer the medium is "theme_apk".
        assertEquals(STORE + "theme_apk" + REFERRER_REST, clickApply(a).getDataString());
        beacon("cl", "sec", "preview", "slk", "dl_btn");
    }

    @Test
    public void oldBuzzhomeLauncherAsksForUpdate() throws Exception {
        installLauncher(BUZZHOME, 1070306);
        MainActivity a = launch(new Intent());
        assertEquals(app.getString(R.string.press_update_button), text(a, R.id.info));
        assertEquals(app.getString(R.string.update), text(a, R.id.apply_button));
        // An outdated launcher sends the click to the store, not to an import.
        assertTrue(clickApply(a).getDataString().startsWith(STORE));
    }

    @Test
    public void otherLauncherAndLateLauncherAreApplied() throws Exception {
        // only buzzhome launchers are held to the version rule
        installLauncher("com.example.launcher", 1);
        // A non-buzzhome package at version 1 still receives the import.
        assertEquals(IMPORT, clickApply(launch(new Intent())).getAction());

        // a launcher installed after the load is found again at the click
        shadowOf(app.getPackageManager()).deletePackage("com.example.launcher");
        MainActivity a = launch(new Intent());
        assertEquals(app.getString(R.string.install), text(a, R.id.apply_button));
        installLauncher(BUZZHOME, 1070307);
        // The click checks the installed packages again instead of using what was found at load
        // time.
        assertEquals(IMPORT, clickApply(a).getAction());
    }

    @Test
    public void screenOnPopupAdvertisesLauncher() throws Exception {
        Drawable appIcon = app.getDrawable(R.drawable.ic_launcher);
        // Robolectric's package manager hands out no icon of its own, so one is set for the popup
        // to show.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), appIcon); // as the device has it
        Intent intent = new Intent().putExtra(HomepackLibActivity.ACTION_SCREENON, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ImageView icon = a.findViewById(R.id.app_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertSame(appIcon, icon.getDrawable());

        a.findViewById(R.id.download_button).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith(STORE));
        a.findViewById(R.id.other_theme_button).performClick();
        Intent promo = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, promo.getAction());
        assertEquals(app.getString(R.string.other_theme_url), promo.getDataString());
        beacon("lv", "pagetype", "screenon_dialog");
        beacon("cl", "sec", "screenon_dialog", "slk", "dl_btn");
        beacon("cl", "sec", "screenon_dialog", "slk", "other_theme");

        installLauncher(BUZZHOME, 1070307);
        // With a suitable launcher installed, the screen-on entry finishes during create.
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void notificationClickOpensStoreAndFinishes() throws Exception {
        Intent intent = new Intent().putExtra(HomepackLibActivity.ACTION_NOTIFY, true);
        // create() alone is enough: this entry starts the store and finishes at once.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith(STORE));
        beacon("lv", "pagetype", "notification_click");
    }

    @Test
    public void installReferrerBecomesUtmMedium() throws Exception {
        MainActivity a = launch(new Intent());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "campaign_x"));
        // 100 ms of looper time delivers the broadcast to the app.
        idleFor(100);

        assertEquals("campaign_x", new PreferenceManager(app, app.getPackageName()).getPreferenceInstallReferrer());
        assertEquals(STORE + "campaign_x" + REFERRER_REST, clickApply(a).getDataString());
        // The referrer is also reported in a start_app event beacon.
        beacon("ev", "_E", "start_app", "referrer", "campaign_x");
        // a later launch restores it
        assertEquals(STORE + "campaign_x" + REFERRER_REST, clickApply(launch(new Intent())).getDataString());
    }

    @Test
    public void swipeMovesOnePageAndIndicatorTapJumps() throws Exception {
        MainActivity a = launch(new Intent());
        PagedView pages = pages(a);
        int w = pages.getWidth();
        assertTrue(w > 0);
        long t = SystemClock.uptimeMillis();
        // Dragging from 0.8 w to 0.2 w over 1 s moves 0.6 of a page, more than half and slow, so
        // it ends on page 1.
        touch(pages, t, t, MotionEvent.ACTION_DOWN, 0.8f * w);
        touch(pages, t, t + 500, MotionEvent.ACTION_MOVE, 0.2f * w);
        touch(pages, t, t + 1000, MotionEvent.ACTION_MOVE, 0.2f * w);
        touch(pages, t, t + 1000, MotionEvent.ACTION_UP, 0.2f * w);
        assertEquals(1, pages.getCurrentPage());

        View indicator = a.findViewById(R.id.indicator);
        // A tap just inside the indicator's left padding hits its first item, which brings page 1
        // back to page 0.
        touch(indicator, t + 2000, t + 2000, MotionEvent.ACTION_DOWN, indicator.getPaddingLeft() + 1);
        touch(indicator, t + 2000, t + 2050, MotionEvent.ACTION_UP, indicator.getPaddingLeft() + 1);
        assertEquals(0, pages.getCurrentPage());
    }

    private static MainActivity launch(Intent intent) throws InterruptedException {
        return loaded(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** Waits for the homepack and its screenshots to load. */
    private static MainActivity loaded(MainActivity a) throws InterruptedException {
        PagedView pages = pages(a);
        // Both the first and the last panel need their drawables, because the screenshots load in
        // the background.
        settle(() -> pages.getChildCount() == 3 && ((ImageView) pages.getChildAt(2)).getDrawable() != null
                && ((ImageView) pages.getChildAt(0)).getDrawable() != null);
        return a;
    }

    /** Waits for this test's beacon of the type whose page params or click info hold the key/value pairs. */
    private BeaconServer.Batch beacon(String type, String... pairs) throws InterruptedException {
        // A one-element array lets the polling lambda hand the matching batch back.
        BeaconServer.Batch[] found = new BeaconServer.Batch[1];
        // Cleared first, so an event from an earlier call cannot be reported again.
        event = null;
        settle(() -> {
            // Only batches from index seen onward are searched, and they are read fresh on every
            // poll.
            for (BeaconServer.Batch batch : BeaconServer.batches().subList(seen, BeaconServer.batches().size())) {
                for (int i = 0; i < batch.events.length(); i++) {
                    JSONObject e = batch.events.optJSONObject(i);
                    boolean match = type.equals(e.optString("etype"));
                    // pairs holds keys at even indexes and their values at the next odd index;
                    // each pair may match either pageparams or clickinfo.
                    for (int k = 0; match && k < pairs.length; k += 2) {
                        match = pairs[k + 1].equals(e.optJSONObject("pageparams").optString(pairs[k]))
                                || pairs[k + 1].equals(e.optJSONObject("clickinfo").optString(pairs[k]));
                    }
                    if (match) {
                        found[0] = batch;
                        event = e;
                        // The first match in arrival order wins, and its event is kept for the
                        // caller.
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private void installLauncher(String packageName, int versionCode) {
        StartApp.installLauncher(app, packageName, versionCode);
    }

    private static Intent clickApply(MainActivity a) {
        a.findViewById(R.id.apply_button).performClick();
        // Returns the intent the click started, or null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static PagedView pages(MainActivity a) {
        return ((PreviewView) a.findViewById(R.id.preview_view)).getPagedView();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void touch(View v, long down, long time, int action, float x) {
        // Touches at half the view's height so the point stays inside the view.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void idleFor(long ms) {
        // idleFor moves the looper's clock ahead and runs every task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while background work goes on, until done. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Gives background work up to 15 s of wall-clock time, and the final assertion fails if
        // the condition never holds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
