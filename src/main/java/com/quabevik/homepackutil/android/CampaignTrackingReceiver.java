/*
 * Reacts to the install-referrer broadcast: stores each parsed key and value of the referrer in
 * shared preferences, then reports the raw referrer with package, version and homepack id to the
 * stats service.
 */
package com.quabevik.homepackutil.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "CampaignTackingReceiver";
    private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
    private static final String CAMPAIGN_KEY = "referrer";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(CAMPAIGN_KEY);
        // Anything else, or a broadcast without the referrer extra, is ignored.
        if (INSTALL_ACTION.equals(intent.getAction())
                && referrer != null) {
            Log.d(TAG, "Received homepackApk referrer : " + referrer);

            Map<String, String> referrerMap = ReferrerUtils.getMapFromReferrer(referrer);
            // A key seen in a later broadcast overwrites the value stored earlier.
            for (String key : referrerMap.keySet())
                ReferrerPrefs.put(context, key, referrerMap.get(key));

            sendReferrer(context, referrer);
        }
    }

    private void sendReferrer(Context context, String referrer) {
        String packageName = context.getPackageName();
        HomepackUtil homepackUtil = new HomepackUtil(context);
        // Read from the locale-chosen asset folder; null when no id file can be read.
        String homepackId = homepackUtil.getHomepackId();
        // The version stays null if the package lookup fails; the event is still sent.
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        ReferrerSender referrerSender = new ReferrerSender(context);
        referrerSender.sendReferrer(packageName, version, homepackId, referrer);
    }
}
