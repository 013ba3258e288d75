// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: reports the services missing (status 1, not 0 = available).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    static final int SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {
    }

    /**
     * Ignores the context and always reports the services missing, unlike Play services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
