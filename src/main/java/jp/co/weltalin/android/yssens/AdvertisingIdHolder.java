/*
 * Reads the advertising ID and the limit-ad-tracking flag from Google Play services and keeps them
 * in fields for the two getters. The context is taken from the SensManager singleton at
 * construction. fetchAdvertisingId has to run off the main thread, and each failure after the
 * context check clears both values to null.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

class AdvertisingIdHolder {
	Context context = null;

	private String advertisingId = null;
	private Boolean limitAdTracking = null;

	AdvertisingIdHolder() {
		this.context = SensManager.getInstance().context;
	}
	protected void fetchAdvertisingId() {		
		// Without a context nothing is fetched and the values keep whatever they held before,
		// which is null for a new holder.
		if(this.context == null) {
			return;
		}
		try {
			// getAdvertisingIdInfo may not be called on the main thread, so that case is logged
			// and both values are cleared instead.
			if(Looper.myLooper() != Looper.getMainLooper()) {
				int gmsAvail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context );
				// Zero is the success result of the availability check; any other code is logged
				// and the ID cleared.
				if (gmsAvail == 0) {
					try {
						AdvertisingIdClient.Info vInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
						if( vInfo != null ) {
							this.advertisingId = vInfo.getId();
							this.limitAdTracking = vInfo.isLimitAdTrackingEnabled();
							SensCommon.logDebug("GooglePlayService AdvertisingID 取得成功 : " + this.advertisingId);
						}
						// Returning here skips the clearing at the end; if the info is null, the
						// earlier values are kept.
						return;
					} catch(Exception e) {
						SensCommon.logErrorMessage("GooglePlayService AdvertisingID 取得失敗");
						SensCommon.logDebug( SensCommon.stackTraceToString(e) );
						this.advertisingId = null;
					}
				} else {
					SensCommon.logDebug("GooglePlayService 利用不可能（エラーコード：" + gmsAvail +"）");
					this.advertisingId = null;
					
				}
			} else {
				SensCommon.logErrorMessage("GooglePlayService メインスレッドからは呼び出せません。");
				this.advertisingId = null;
			}
			// Reached only after one of the failure branches above, so the flag is cleared
			// together with the ID.
			this.limitAdTracking = null;
		} catch(Throwable t) {
			SensCommon.logDebug("GooglePlayService から AdvertisingID 取得に失敗");
			SensCommon.logDebug( SensCommon.stackTraceToString(t) );
			
			this.advertisingId = null;
			this.limitAdTracking = null;
		}
		return;
	}
	
	protected String getAdvertisingId() {
		return advertisingId;
	}
	
	protected Boolean getLimitAdTracking() {
		return limitAdTracking;
	}
}
