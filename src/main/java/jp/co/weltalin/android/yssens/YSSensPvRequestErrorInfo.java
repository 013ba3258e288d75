/*
 * Immutable error code and message, built by YSSensPvRequestListener.onFail and passed to
 * requestFail.
 */
package jp.co.weltalin.android.yssens;

/**
 * ページビュー送信失敗の内容
 */
public class YSSensPvRequestErrorInfo {
	/** エラーコード */
	public final int errorCode;

	/** エラーメッセージ */
	public final String message;

	public YSSensPvRequestErrorInfo(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}
}
