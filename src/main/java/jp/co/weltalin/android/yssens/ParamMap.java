/*
 * Holds string-keyed parameters in a ConcurrentHashMap and turns them into JSON. There are two
 * ways to store a value. _put keeps the original object if the key and the value's string form are
 * non-empty. putInternal applies the YSSensULTUtil key and value checks and stores the string
 * form. toJSONObject walks the map and recurses into nested ParamMap values, so YSSensPageParams,
 * ContextParams and ClickInfo objects nest inside one another's JSON.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

abstract class ParamMap {

	/**
	 * Shared by both store paths and every reader; ConcurrentHashMap lets threads put and read
	 * without extra locking, and it rejects null keys and values.
	 */
	private ConcurrentHashMap map;

	public ParamMap() {
		map = new ConcurrentHashMap();
	}

	/**
	 * 保持 map に key,value を追加する（値は文字列化せずにそのまま格納）
	 */
	Object _put(String key, Object value) {
		// Null は抑止
		if (!SensCommon.isNotEmpty(key)) {
			return null;
		}

		// 0 バイト文字列チェック
		String tmpVal = value == null ? "" : value.toString();
		if (!SensCommon.isNotEmpty(tmpVal)) {
			return null;
		}

		map.put(key, value);
		return value;
	}

	/**
	 * このインスタンスの Param Map をクリア
	 */
	public void clear() {
		this.map.clear();
	}

	/**
	 * @return 保持 map のエントリセット
	 */
	protected Set entrySet() {
		return this.map.entrySet();
	}

	/**
	 * 比較
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Two maps count as equal when the maps match or when their toString forms match.
		final ParamMap other = (ParamMap) obj;
		if (map == null) {
			if (other.map != null) {
				return false;
			}
		} else if (!map.equals(other.map) && !this.toString().equals(other.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * 保持 map を返す
	 */
	protected ConcurrentHashMap get() {
		return map;
	}

	/**
	 * 保持 map からキーで指定する値を取得
	 */
	public Object getByKey(String key) {
		if (!SensCommon.isNotEmpty(key)) {
			return null;
		}
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			return null;
		}
	}

	/**
	 * ハッシュコード
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((map == null) ? 0 : map.hashCode());
		return result;
	}

	/**
	 * long 値を文字列化して格納
	 */
	public Object put(String key, long value) {
		// For example 42 is stored as the string "42", after the same key and value checks as
		// put(String, String).
		return this.putInternal(key, Long.toString(value));
	}

	/**
	 * Object をそのまま格納
	 */
	public Object put(String key, Object value) {
		// Overloads are chosen at compile time, so a String held in an Object-typed variable lands
		// here and skips the ULT checks of putInternal.
		return this._put(key, value);
	}

	public Object put(String key, String value) {
		return this.putInternal(key, value);
	}

	/**
	 * Copies entries with no key or value checks; a null key or value in paramMap makes
	 * ConcurrentHashMap throw.
	 */
	protected void putAll(HashMap paramMap) {
		this.map.putAll(paramMap);
	}

	protected void putAll(ConcurrentHashMap paramMap) {
		this.map.putAll(paramMap);
	}

	/**
	 * サブクラスが集約する put メソッド。キーと値を検証し、値を文字列化して格納する
	 */
	protected Object putInternal(String key, Object value) {
		// Both checks must pass or nothing is stored and null is returned; the map gets the string
		// form while the caller gets back the original value.
		if (!YSSensULTUtil.isValidUltKey(key)) {
			return null;
		}
		String val = value == null ? "" : value.toString();
		if (!YSSensULTUtil.isValidUltVariable(val)) {
			return null;
		}
		this.map.put(key, val);
		return value;
	}

	/**
	 * map に残っているサイズを取得
	 */
	protected int size() {
		return this.map.size();
	}

	/**
	 * @return 保持 map の JSON 文字列
	 */
	public String toJSON() {
		return this.toJSONObject().toString();
	}

	/**
	 * JSON のトップ呼び出し
	 */
	public JSONObject toJSONObject() {
		return toJSONObject(this.map);
	}

	/**
	 * 再帰的にオブジェクトを JSONObject に詰める。
	 * JSONObject はそのまま返し、YSSensPageParams, ContextParams, ClickInfo,
	 * ConcurrentHashMap, LinkedHashMap を変換する。それ以外は空の JSONObject を返す
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject toJSONObject(Object obj) {
		JSONObject responseJObj = new JSONObject();
		// JSON だったらそのまま返す
		if (obj instanceof JSONObject) {
			// Returned as the same instance, not copied, so later changes to it show in the
			// result.
			return (JSONObject) obj;
		}

		try {

			Map<String, Object> objM = null;

			// The three parameter types are unwrapped to their backing map; any other type leaves
			// objM null and yields an empty JSONObject.
			if (obj instanceof YSSensPageParams) {
				objM = ((ParamMap) obj).get();
			} else if (obj instanceof ContextParams) {
				objM = ((ParamMap) obj).get();
			} else if (obj instanceof ClickInfo) {
				objM = ((ParamMap) obj).get();
			} else if (obj instanceof ConcurrentHashMap) {
				objM = (ConcurrentHashMap) obj;
			} else if (obj instanceof LinkedHashMap) {
				objM = (LinkedHashMap) obj;
			}

			if (objM != null) {
				Set<Map.Entry<String, Object>> set = objM.entrySet();
				for (Map.Entry<String, Object> ent : set) {
					Object value = objM.get(ent.getKey());
					// Strings go in unchanged, an EventList becomes a JSON array, a nested
					// ParamMap recurses through this method, and any other value is handed to
					// JSONObject as it is.
					if (value instanceof String) {
						responseJObj.put(ent.getKey(), value.toString());
					} else if (value instanceof EventList) {
						responseJObj.put(ent.getKey(), ((EventList) value).toJsonArray());
					} else if (value instanceof ParamMap) {
						responseJObj.put(ent.getKey(), toJSONObject(value));
					} else {
						responseJObj.put(ent.getKey(), value);
					}
				}
			}

		} catch (Exception e) {
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
			// On any failure the partly filled object is thrown away and an empty one is returned,
			// so callers never see half an entry set.
			responseJObj = new JSONObject();
		}

		return responseJObj;
	}

	@Override
	public String toString() {
		return this.map.toString();
	}

}
