/*
 * One log entry: populate overwrites every field and stamps the current time, and toJson writes
 * the fields out, putting empty JSON containers in place of any null part.
 */
package jp.co.weltalin.android.yssens;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1 件のログ（EventLog テーブルの 1 行に対応）
 */
class EventRecord {

	/** イベント種別 */
	EventType type = EventType.EVENT;

	/** 記録時刻（秒） */
	String timestamp = "0";

	/** 記録時刻のミリ秒部分（0 から 999） */
	String timestampMs = "0";

	/** Space ID */
	long spaceId = 0;

	/** ページパラメータ */
	YSSensPageParams params = null;

	/** リンクデータ */
	EventList linkData = null;

	/** クリック情報 */
	ClickInfo clickInfo = null;

	/**
	 * 内容を設定し、現在時刻を記録する。
	 */
	void populate(EventType type, long spaceId, YSSensPageParams params,
			EventList linkData, ClickInfo clickInfo) {
		long now = System.currentTimeMillis();
		this.type = type;
		// Splits a single clock reading into seconds and milliseconds so the two halves agree:
		// 12345 ms gives "12" and "345".
		this.timestamp = String.valueOf(now / 1000);
		this.timestampMs = String.valueOf(now % 1000);
		this.spaceId = spaceId;
		this.params = params;
		this.linkData = linkData;
		this.clickInfo = clickInfo;
	}

	/**
	 * 送信用の JSON。キーは EventLog の列名に合わせる
	 */
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("etype", type.toString());
			json.put("timestamp", timestamp);
			json.put("timestamp_ms", timestampMs);
			json.put("spaceid", spaceId);
			// A null part is sent as an empty object or array, so the key is still present for the
			// receiver.
			json.put("pageparams", params != null ? params.toJSONObject() : new JSONObject());
			json.put("linkdata", linkData != null ? linkData.toJsonArray() : new JSONArray());
			json.put("clickinfo", clickInfo != null ? clickInfo.toJSONObject() : new JSONObject());
		} catch (Exception e) {
			// A failing put is only logged; the object is returned holding the keys put before the
			// failure.
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
		}
		return json;
	}
}
