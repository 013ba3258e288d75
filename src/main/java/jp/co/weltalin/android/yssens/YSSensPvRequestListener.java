/*
 * Adapts PageViewListener callbacks to three abstract request methods. onStart and onSuccess
 * forward directly, and onFail wraps its code and message in a YSSensPvRequestErrorInfo.
 */
package jp.co.weltalin.android.yssens;

import jp.co.weltalin.pv.PageViewListener;

/**
 * ページビュー送信の結果を受け取るリスナ。PageViewTracker からの通知を中継する
 */
public abstract class YSSensPvRequestListener implements PageViewListener {

	public abstract void requestStart();

	public abstract void requestSuccess();

	public abstract void requestFail(YSSensPvRequestErrorInfo errorInfo);

	@Override
	public void onStart() {
		requestStart();
	}

	@Override
	public void onSuccess() {
		requestSuccess();
	}

	@Override
	public void onFail(int errorCode, String message) {
		requestFail(new YSSensPvRequestErrorInfo(errorCode, message));
	}
}
