/*
 * Feeds install referrer intents straight to the receiver's onReceive. Campaign-style referrers
 * are neither stored nor broadcast. A plain referrer is saved in the app's preferences and
 * announced by a package-limited change broadcast, which a listener registered through
 * registerReceiver hears only after the main looper runs.
 */
package com.quabevik.homepack.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences are opened under the package name, so they read the same store the receiver
     * writes.
     */
    private final PreferenceManager prefs = new PreferenceManager(app, app.getPackageName());
    private final InstallReferrerReceiver receiver = new InstallReferrerReceiver();

    @Test
    public void campaignReferrersAreDropped() {
        // Both shapes, utm_ keys and gclid/ai keys, are dropped.
        receiver.onReceive(app, referrer("utm_source=google&utm_medium=cpc"));
        receiver.onReceive(app, referrer("gclid=1&ai=2"));
        assertNull(prefs.getPreferenceInstallReferrer());
        // Nothing is broadcast when the referrer is dropped.
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void plainReferrerIsStoredAndRelayedToTheListener() {
        receiver.onReceive(app, referrer("campaign_x"));
        assertEquals("campaign_x", prefs.getPreferenceInstallReferrer());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The change notice is the last broadcast sent, so it is taken from the end of the list.
        Intent changed = sent.get(sent.size() - 1);
        assertEquals(PreferenceManager.ACTION_PREFERENCE_CHANGED, changed.getAction());
        assertEquals(app.getPackageName(), changed.getPackage());

        // A one-element array lets the lambda store the value it hears.
        String[] heard = new String[1];
        receiver.registerReceiver(app, referrer -> heard[0] = referrer);
        receiver.onReceive(app, new Intent(PreferenceManager.ACTION_PREFERENCE_CHANGED)); // no value: ignored
        assertNull(heard[0]);
        // Re-sending the captured notice reaches the listener only once the main looper runs the
        // delivery.
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("campaign_x", heard[0]);
    }

    /**
     * Builds the intent the store sends on install, with the raw referrer in the "referrer" extra.
     */
    private static Intent referrer(String value) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
    }
}
