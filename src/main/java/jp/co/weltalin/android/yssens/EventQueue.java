/*
 * Observable that hands each offered JSON object straight to its observers; setChanged comes first
 * because notifyObservers does nothing otherwise.
 */
package jp.co.weltalin.android.yssens;

import java.util.Observable;

import org.json.JSONObject;

/**
 * 送信完了を登録済みのオブザーバに通知する
 */
@SuppressWarnings("deprecation")
class EventQueue extends Observable {

	/**
	 * 送信結果をオブザーバに渡す
	 */
	void offer(JSONObject json) {
		setChanged();
		notifyObservers(json);
	}
}
