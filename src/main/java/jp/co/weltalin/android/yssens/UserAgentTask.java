/*
 * Runs on the main thread when posted by getUserAgent. It reads the default user agent from a
 * temporary WebView and stores it, with the SDK tag appended, in SensCommon.userAgent. The latch
 * is counted down even on failure, so the waiter is released.
 */
package jp.co.weltalin.android.yssens;

import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

final class UserAgentTask implements Runnable {
	final CountDownLatch latch;

	UserAgentTask(CountDownLatch latch){
		this.latch = latch;
	}

	@Override
	public void run() {
		try {
			WebView wv = new WebView(SensManager.getInstance().context);
			String ua = wv.getSettings().getUserAgentString();
			wv.destroy();
			SensCommon.userAgent = ua + " YSmartSensor/" + YSmartSensor.getSdkVersion();
		} catch(Throwable t) {
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(t));
		} finally {
			latch.countDown();
		}
	}
}
