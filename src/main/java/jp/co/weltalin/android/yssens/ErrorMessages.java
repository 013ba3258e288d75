/*
 * Maps code strings to messages: -1 to -3 fall back to the saved test ID, -100 to -103 mean there
 * is no test ID, and -200 and -201 report a bad option or a call before start.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;

/**
 * BucketTestImpl のエラーコードとメッセージ
 */
@SuppressWarnings("serial")
class ErrorMessages extends HashMap<String, String> {

	ErrorMessages(BucketTestImpl bucketTest) {
		put("-1", "BCookie が取得できません。保存済みのテストIDを使います。");
		put("-2", "オフラインです。保存済みのテストIDを使います。");
		put("-3", "テストIDの取得に失敗しました。保存済みのテストIDを使います。");
		put("-100", "保存済みのテストIDが空です。");
		put("-101", "BCookie が取得できません。テストIDはありません。");
		put("-102", "オフラインです。テストIDはありません。");
		put("-103", "テストIDの取得に失敗しました。テストIDはありません。");
		put("-200", "オプションの値が不正です。");
		put("-201", "YSmartSensor.start() を実行してから呼んで下さい。");
	}
}
