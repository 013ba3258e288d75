/*
 * Page parameters that can be rebuilt from JSON text. fromJSON creates an empty instance and fills
 * it through putJson, which parses the text and stores each top-level value with ParamMap._put.
 * Empty text or a parse error leaves the instance empty, apart from a log entry.
 */
package jp.co.weltalin.android.yssens;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * ページパラメータ
 */
public class YSSensPageParams extends ParamMap {

	public YSSensPageParams() {
		super();
	}

	/**
	 * JSON 文字列からページパラメータを作る。
	 * @param json toJSON() で書き出した JSON 文字列
	 * @return 変換できたパラメータ。空や変換失敗時は空のインスタンス
	 */
	public static YSSensPageParams fromJSON(String json) {
		YSSensPageParams params = new YSSensPageParams();
		putJson(params, json);
		return params;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Set<Map.Entry<String, Object>> entrySet() {
		return super.entrySet();
	}

	/**
	 * JSON オブジェクトの各値をそのまま格納する（保存前に検証済みのキーなので _put で戻す）。
	 * 入れ子の JSONObject, JSONArray は toJSONObject でそのまま書き出される。
	 */
	static void putJson(ParamMap target, String json) {
		try {
			if (SensCommon.isNotEmpty(json)) {
				JSONObject obj = new JSONObject(json);
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Values keep the types JSONObject parsed them into, such as Integer, Boolean
					// or a nested JSONObject, rather than being turned into strings.
					target._put(key, obj.get(key));
				}
			}
		} catch (Exception e) {
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
		}
	}
}
