/*
 * Holds a list of ContextParams records and converts it to and from a JSON array, one element at a
 * time through ContextParams.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;

/*!
 @class EventList
 @brief ContextParamsのリスト
 */
class EventList extends ArrayList<ContextParams> {
    /*! 
     JSON文字列からEventListに変換します。
     @param json イベント配列を表わすJSON文字列
     @return 変換成功時はEventListのインスタンス、失敗時は空のEventList
     */
    public static EventList fromJson(String json) {
        // Parsing stops at the first failure, which is logged. Elements converted before it
        // remain, so the result can be partial rather than empty. When SensCommon.isNotEmpty
        // rejects json, the list stays empty.
        EventList list = new EventList();
        try {
            if (SensCommon.isNotEmpty(json) == true) {
                JSONArray ja = new JSONArray(json);
                for (int i = 0; i < ja.length(); i++) {
                    list.add(ContextParams.fromJson(ja.getJSONObject(i).toString()));
                }
            }
        } catch (Exception e) {
            SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
        }
        return list;
    }

    /*! 
     このリストをJSONArrayに変換します。
     @return リストをJSONArrayに変換したもの
     */
    public JSONArray toJsonArray() {
        // Elements are written in list order. A null element throws, and nothing here catches it.
        JSONArray jsonArray = new JSONArray();
        for (Integer n = 0, cn = this.size(); n < cn; n++) {
            jsonArray.put(this.get(n).toJSONObject());
        }
        return jsonArray;
    }
}
