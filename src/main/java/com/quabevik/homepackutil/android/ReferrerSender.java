/*
 * Reports a homepack install with its referrer to the stats service. The constructor builds the
 * client, configures the server, sets credentials and the event directory, then initializes it, so
 * each instance is ready to send. sendReferrer turns its arguments into one install event.
 */
package com.quabevik.homepackutil.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quabevik.aqua.homepackbuzz.stats.service.client.HomepackbuzzStatsServiceClient;
import com.quabevik.aqua.homepackbuzz.stats.service.client.android.AndroidHomepackbuzzStatsServiceClient;

public class ReferrerSender {
    private static final String TAG = "HomepackApkReferrer";
    /**
     * Always true, so every send logs and any failure prints its stack trace.
     */
    private static final boolean DEBUG = true;
    
    private AndroidHomepackbuzzStatsServiceClient serviceClient;
    private final Context context;

    public ReferrerSender(Context context) {
        this.context = context;
        serviceClient = new AndroidHomepackbuzzStatsServiceClient(context);
        setupServiceConfiguration(serviceClient);
    }

    private void setupServiceConfiguration(AndroidHomepackbuzzStatsServiceClient client) {
        String host = "stats.service.example";
        if (TextUtils.isEmpty(host)) {
            return;
        }

        client.setServerConfiguration(
                new HomepackbuzzStatsServiceClient.ServerConfiguration(host,
                        TextUtils.isEmpty("") ? -1 : Integer.valueOf(""),
                        TextUtils.isEmpty("") ? -1 : Integer.valueOf(""),
                        TextUtils.isEmpty("") ? null : ""));
        client.setClientCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

        if(!TextUtils.isEmpty("")) {
            client.setFlushInterval(Long.valueOf(""));
        }
        if(!TextUtils.isEmpty("")) {
            client.setFlushCheckDelay(Long.valueOf(""));
        }

        // Events are stored under the app's external cache directory, which the platform may
        // return as null when storage is unavailable.
        client.setEventDataDirectory(context.getExternalCacheDir());
        serviceClient.initialize();
    }

    public void sendReferrer(String packageName, String version, String homepackId, String referrer) {
        if(DEBUG) { Log.d(TAG, "newHomepackApply,  : id : " + homepackId + ", packageName : " + packageName + " homepackId : " + homepackId); }
        if (referrer == null) {
            // A null referrer is replaced by fixed text so the event always carries one.
            referrer = "referrer test";
        }
        
        try {
            long hpId = 0L;
            if(homepackId != null) {
                // A null id becomes 0; e.g. "42" becomes 42, while non-numeric text throws and the
                // catch below skips the event.
                hpId = Long.valueOf(homepackId);
            }

            serviceClient.getEventFactory().newHomepackApkInstall(packageName, version, referrer, hpId).done();
            if(DEBUG) { Log.d(TAG, "done!"); }

        } catch (Exception e) {
            if(DEBUG) { e.printStackTrace(); }
        }
    }
}
