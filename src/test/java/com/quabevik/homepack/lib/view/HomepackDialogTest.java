/*
 * Shows the install dialog on a started activity, checks its message, and checks that the OK
 * button reports BUTTON_POSITIVE to the positive listener and closes the dialog.
 */
package com.quabevik.homepack.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quabevik.homepack.lib.R;
import com.quabevik.homepack.lib.app.PlayStoreMarketController;
import com.quabevik.homepackutil.android.ReferrerUrlParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomepackDialogTest {
    @Test
    public void okCallsPositiveListenerAndDismisses() {
        // setup() takes the activity through create, start and resume, so the dialog has a window
        // to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomepackDialog dialog = new HomepackDialog(activity,
                new PlayStoreMarketController(new ReferrerUrlParam.Builder().create()));
        // The starting 0 is not BUTTON_POSITIVE (-1), so a missed callback fails the assertion.
        int[] which = {0};
        dialog.setOnPositiveButtonClickListener((d, w) -> which[0] = w);
        dialog.show();
        assertEquals(activity.getString(R.string.ask_install_buzzlauncher_playstore),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

        // Clicking the button view itself follows the path a user's tap takes.
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
        assertFalse(dialog.isShowing());
    }
}
