/*
 * Builds the store intent used to download the launcher, carrying campaign referral parameters. It
 * holds one ReferrerUrlParam fixed at construction, reports the Play Store as its market kind with
 * an install-prompt message, and offers no web fallback intent.
 */
package com.quabevik.homepack.lib.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.quabevik.homepack.lib.R;
import com.quabevik.homepackutil.android.HomepackUtil;
import com.quabevik.homepackutil.android.MarketController;
import com.quabevik.homepackutil.android.ReferrerUrlParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PlayStoreMarketController implements MarketController {
    private final ReferrerUrlParam referrerUrlParam;

    private static final String DEFAULT_LAUNCHER_PACKAGENAME = "com.quabevik.aqua.launcher.buzzhome";

    public PlayStoreMarketController(ReferrerUrlParam referrerUrlParam) {
        this.referrerUrlParam = referrerUrlParam;
    }

    @Override
    public HomepackUtil.MarketKind getMarketKind() {
        return HomepackUtil.MarketKind.PLAYSTORE;
    }

    @Override
    public int getDownloadBuzzLauncherMessageResId() {
        return R.string.ask_install_buzzlauncher_playstore;
    }

    @Override
    public Intent getMarketAppIntent(Context context) {
        // The launcher package comes from a resource, with the default used when that string is
        // empty.
        String launcherPkg = context.getResources().getString(R.string.launcher_packagename);
        if (TextUtils.isEmpty(launcherPkg)) {
            launcherPkg = DEFAULT_LAUNCHER_PACKAGENAME;
        }

        String referrer = referrerUrlParam.toString();
        try {
            // Encoding keeps the referrer's own & and = characters inside the referrer parameter
            // instead of splitting the market URI's query; if it fails, the raw string is used.
            referrer = URLEncoder.encode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + launcherPkg + "&referrer=" + referrer));
        // NEW_TASK lets the intent start from a non-activity context; CLEAR_TASK starts the store
        // activity in a fresh task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    @Override
    public Intent getMarketWebIntent(Context context) {
        return null;
    }
}
