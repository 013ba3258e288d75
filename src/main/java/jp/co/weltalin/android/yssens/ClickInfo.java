/*
 * A ParamMap holding click data; fromJson fills a fresh instance through YSSensPageParams.putJson,
 * and setLinkInfo writes the sec, slk and _p keys.
 */
package jp.co.weltalin.android.yssens;

/**
 * クリックされたリンクの情報
 */
class ClickInfo extends ParamMap {

	public ClickInfo() {
		super();
	}

	/**
	 * JSON 文字列から変換する。空や変換失敗時は空のインスタンス
	 */
	public static ClickInfo fromJson(String json) {
		ClickInfo info = new ClickInfo();
		YSSensPageParams.putJson(info, json);
		return info;
	}

	/**
	 * セクション名、リンク名、リンク番号を設定する。_p は SDK が付ける番号なので検証しない
	 */
	void setLinkInfo(String sec, String slk, String _p) {
		this.put("sec", sec);
		this.put("slk", slk);
		this._put("_p", _p);
	}
}
