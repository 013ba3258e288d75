/*
 * Stores install referrers and passes stored ones on to a listener. onReceive saves a non-empty
 * "referrer" extra that contains neither "utm_" nor "ai=" through PreferenceManager, which then
 * broadcasts ACTION_PREFERENCE_CHANGED within this package. An instance registered with
 * registerReceiver listens for that action and, when the intent carries no "referrer" extra, hands
 * the broadcast referrer to its Listener.
 */
package com.quabevik.homepack.lib.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

/**
 * Install Referrer Broadcast Receiver
 * Google Play 정책 혹은 market 에서 Install 할 경우 수신한다.
 * 
 *
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	private static final String KEY_REFERRER = "referrer";
	private static final String EXCEPT_REFERRER_UTM = "utm_";
	private static final String EXCEPT_REFERRER_AI = "ai=";

	public Listener mListener = null;
	
	public void registerReceiver(Context context, final Listener listener) {
		mListener = listener;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PreferenceManager.ACTION_PREFERENCE_CHANGED);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, intentFilter);
		}
	}

	public void unregisterReceiver(Context context) {
		context.unregisterReceiver(this);
	}	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(KEY_REFERRER);

		// A non-empty "referrer" extra always takes the storing path, whatever the action; the
		// listener is reached only when that extra is empty.
		if (!TextUtils.isEmpty(referrer)) {
			if (!referrer.contains(EXCEPT_REFERRER_UTM) && !referrer.contains(EXCEPT_REFERRER_AI)) {
				PreferenceManager pm = new PreferenceManager(context , context.getPackageName());
				pm.setPreferenceInstallReferrer(referrer);
			}
		} else {
			if(PreferenceManager.ACTION_PREFERENCE_CHANGED.equals(intent.getAction())) {
				referrer = intent.getStringExtra(PreferenceManager.EXTRA_PREFERENCE_REFERRER);
				if(TextUtils.isEmpty(referrer)) {
					return;
				}
				
				mListener.onPreferenceChangedReferrer(referrer);
			}
		}
	}
	
	public interface Listener {
		void onPreferenceChangedReferrer(String referrer);
	}
}
