/*
 * An otherwise empty ParamMap subclass; fromJson returns a new instance that
 * YSSensPageParams.putJson fills from the string.
 */
package jp.co.weltalin.android.yssens;

/**
 * モジュール、リンクの引数
 */
class ContextParams extends ParamMap {

	public ContextParams() {
		super();
	}

	/**
	 * JSON 文字列から変換する。空や変換失敗時は空のインスタンス
	 */
	public static ContextParams fromJson(String json) {
		ContextParams params = new ContextParams();
		YSSensPageParams.putJson(params, json);
		return params;
	}
}
