/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each call opens the
 * file named by mPrefName, and each write commits with apply(). The install referrer and the app
 * start time have their own keys and accessors. Storing a non-empty install referrer also sends
 * ACTION_PREFERENCE_CHANGED, limited to this package, with the value in EXTRA_PREFERENCE_REFERRER;
 * this is how InstallReferrerReceiver's listener learns of it.
 */
package com.quabevik.homepack.lib.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

public class PreferenceManager {

	/**
	 * File name used when the constructor gets a null or empty name.
	 */
	public String mPrefName = "buzzhome_kisekae";
	private Context mContext = null;
	
	private static final String INSTALL_REFERRER = "install_referrer";
	private static final String START_APP_TIME = "start_app_time";
	
	public static final String ACTION_PREFERENCE_CHANGED = "jp.co.weltalin.android.buzzhome.theme.ACTION_PREFERENCE_CHANGED";
	public static final String EXTRA_PREFERENCE_REFERRER = "jp.co.weltalin.android.buzzhome.theme.EXTRA_PREFERENCE_REFERRER";	
	
	public PreferenceManager(Context context, String prefName) {
		mContext = context;

		if(TextUtils.isEmpty(prefName) == false) 
			mPrefName = prefName;
	}
	
	/**
	 * The value is written before the broadcast, so a receiver in this process that reads the
	 * preference finds it; a null or empty value is still written but not broadcast.
	 */
	public void setPreferenceInstallReferrer(String value) {
		setPreference(INSTALL_REFERRER, value, false);
		
		if(TextUtils.isEmpty(value) == false) {
			doBroadcast(value);
		}
	}

	public void setPreferenceStartAppTime() {
		setPreferenceLong(START_APP_TIME, System.currentTimeMillis());
	}

	/**
	 * apply() updates the in-memory copy at once and writes to disk in the background, so a read
	 * right after sees the new value.
	 */
	public void setPreference(String key, String value, boolean isCrypt) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.apply();
	}
	
	/**
	 * All entries go through one editor, so one apply() commits them together; keys already in the
	 * file but absent from the map are kept.
	 */
	public void setPreference(Map<String, String> datas, boolean isCrypt) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		
		for(String key : datas.keySet()) {
			ed.putString(key, datas.get(key));
		}

		ed.apply();
	}		
	
	public void setPreferenceBoolean(String key, boolean value) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, value);
		ed.apply();
	}
	
	public void setPreferenceInt(String key, int value) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(key, value);
		ed.apply();
	}	
	
	public void setPreferenceString(String key, String value) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.apply();
	}	
	
	public void setPreferenceLong(String key, long value) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(key, value);
		ed.apply();
	}	
	
	public String getPreferenceInstallReferrer() {
		return getPreference(INSTALL_REFERRER, false);
	}	
	
	/**
	 * The primitive from getPreferenceLong is boxed, so this never returns null; 0 means no start
	 * time was stored.
	 */
	public Long getPreferenceStartAppTime() {
		return getPreferenceLong(START_APP_TIME);
	}	
	
	/**
	 * Returns null for an absent key, unlike getPreferenceString, which returns an empty string.
	 */
	public String getPreference(String key, boolean isBase64) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		String getValue = prefs.getString(key, null);

		if(getValue != null && getValue.length() > 0) {
		}
		
		return getValue;
	}
	
	public boolean getPreferenceBoolean(String key) {
		SharedPreferences pref = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		return pref.getBoolean(key, false);
	}
	
	public boolean getPreferenceBoolean(String key, boolean defaultValue) {
		SharedPreferences pref = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		return pref.getBoolean(key, defaultValue);
	}

	public int getPreferenceInt(String key, int defaultValue) {
		SharedPreferences pref = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		return pref.getInt(key, defaultValue);
	}
	
	public int getPreferenceInt(String key) {
		SharedPreferences pref = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		return pref.getInt(key, 0);
	}	
	
	public String getPreferenceString(String key) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}	
	
	public long getPreferenceLong(String key) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		return prefs.getLong(key, 0L);
	}	
	
	public void removePreference(String key) {		
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove(key);
		ed.apply();
	}	
	
	/**
	 * setPackage limits delivery to receivers in this app's package; the emptiness check repeats
	 * the caller's so the method also holds up when called on its own.
	 */
	private void doBroadcast(String value) {
		if(TextUtils.isEmpty(value)) return;

		Intent intent = new Intent(ACTION_PREFERENCE_CHANGED);
		intent.putExtra(EXTRA_PREFERENCE_REFERRER, value);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
}
