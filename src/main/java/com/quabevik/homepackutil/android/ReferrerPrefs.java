/*
 * Static access to the default shared preferences for referrer values, cached on first use.
 */
package com.quabevik.homepackutil.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReferrerPrefs {
    private static SharedPreferences prefs;

    public static boolean put(Context context, String key, String value) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously and reports success; get returns null for a key never
        // stored.
        return editor.commit();
    }

    public static String get(Context context, String key) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return prefs.getString(key, null);
    }
}
