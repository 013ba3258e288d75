/*
 * Checks that the controller puts every set campaign value into a single URL-encoded referrer
 * query value on a market details URI, starts the store in a fresh task, and gives no web intent.
 */
package com.quabevik.homepack.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.quabevik.homepackutil.android.ReferrerUrlParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreMarketControllerTest {
    @Test
    public void referrerIsEncodedAsOneQueryValue() {
        // unset values are left out; the rest keep their leading "&" and are encoded whole
        ReferrerUrlParam.Builder builder = new ReferrerUrlParam.Builder();
        builder.setCampaignMedium("a b&c");
        builder.setCampaignName("x=y");
        PlayStoreMarketController controller = new PlayStoreMarketController(builder.create());

        Intent intent = controller.getMarketAppIntent(RuntimeEnvironment.getApplication());
        // The joined string "&utm_medium=a b&c&utm_campaign=x=y" is encoded as one value: a space
        // becomes "+", "&" becomes %26 and "=" becomes %3D, so none of its own separators can
        // split the outer query.
        assertEquals("market://details?id=com.quabevik.aqua.launcher.buzzhome"
                + "&referrer=%26utm_medium%3Da+b%26c%26utm_campaign%3Dx%3Dy", intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertNull(controller.getMarketWebIntent(RuntimeEnvironment.getApplication()));
    }
}
