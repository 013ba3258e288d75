/*
 * Builds and shows a debug toast that describes a sent log. The static helpers turn link data and
 * parameter maps into multi-line text. formatLinkData reads "linkData" and "keys". collectLinks
 * and groupPositions group position values by module and link name into nested maps. formatLinks
 * then prints one line per module and link, with positions shortened to ranges by compressRanges.
 * Each helper catches its own exceptions and returns "" or an empty container, so malformed input
 * shortens the text instead of throwing. run shows the message, space ID and detail as a long
 * toast.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*!
 @class DebugToastTask
 @brief 送信ログの内容をトーストで表示する
 */
class DebugToastTask implements Runnable {
    /**
     * Used only by run; when it is null, run shows nothing.
     */
    Context context;
    long spaceId;
    /**
     * These "" defaults are always replaced by the constructor arguments, which may be null;
     * concatenation in run then prints "null".
     */
    String message = "";
    String detail = "";

    DebugToastTask(Context c, long sid, String m, String d) {
        context = c;
        spaceId = sid;
        message = m;
        detail = d;
    }

    /**
     * Accepts any object, but only an ArrayList of strings yields text; any other object, or any
     * failure, gives "". The list is sorted in place as strings, so the caller's list is
     * reordered. Runs of consecutive integers collapse to "a..b": ["5","1","2","3"] sorts to
     * 1,2,3,5 and gives "1..3" and "5" joined with ','. A repeated value is not one past the run
     * end, so "3","3" stays as two entries.
     */
    static String compressRanges(Object set) {
        try {
            if (set == null || !(set instanceof List)) {
                return "";
            }
            List<String> valueList = (ArrayList<String>)set;
            Collections.sort(valueList);
            List<String> rangeList = new ArrayList<String>();
            // An empty start means no integer run is open; start and end hold the first and last
            // values of the open run.
            String start = "";
            String end = "";
            for (String v: valueList) {
                if (SensCommon.isInteger(v)) {
                    // 数値の場合に実行。
                    if (start.equals("")) {
                        // 始端が未設定の場合は始端と終端を仕切り値に設定。
                        start = v;
                        end = v;
                    } else {
                        // 始端が設定されている場合は終端との差分を確認。
                        try {
                            int prevNum = Integer.parseInt(end);
                            int currNum = Integer.parseInt(v);
                            // A value one past the run end extends the run. Any other value writes
                            // out the open run, and a new run begins at v.
                            if (prevNum + 1 != currNum) {
                                // 差分が1でなければ仕切り。
                                if (start.equals(end)) {
                                    // 始端と終端の値が同じ場合へ対応。
                                    rangeList.add(start);
                                } else {
                                    rangeList.add(start + ".." + end);
                                }
                                start = v;
                            }
                            // end moves to v in both cases, either extending the run or starting a
                            // new one-element run.
                            end = v;
                        } catch (Exception e) {
                            // 数値と判断されているため、スルーされることは無いが、念のため。
                        }
                    }
                } else {
                    // 数値でない場合に実行。
                    if (!start.equals("")) {
                        // 始端が未設定でない場合は仕切り。
                        // 始端と終端に差がある場合は間に".."を入れる
                        if (!start.equals(end)) {
                            start = start + ".." + end;
                        }
                        rangeList.add(start);
                        start = "";
                        end = "";
                    }
                    // A non-integer value closes any open run and is then emitted unchanged.
                    rangeList.add(v);
                }
            }
            // The last run is still open after the loop, so it is written out here.
            if (!start.equals("")) {
                if (start.equals(end)) {
                    // 始端と終端の値が同じ場合へ対応。
                    rangeList.add(start);
                } else {
                    rangeList.add(start + ".." + end);
                }
            }
            return SensCommon.joinWithSeparator(rangeList, ',');
        } catch (Exception e) {
            // 例外が発生した場合は空文字列を返す。
            return "";
        }
    }

    /**
     * Joins the non-empty parts with ", ": ("mod","link","3") gives "mod, link, 3" and
     * ("mod","","3") gives "mod, 3". Non-empty parameter text is appended below a ページパラメータ:
     * heading.
     */
    static String formatLinkInfo(String moduleName, String linkName, String position, HashMap params) {
        String ret = "";
        try {
            ret = moduleName;
            // A null linkName or position throws and the whole result becomes "".
            if (!linkName.equals("")) {
                ret = ret + ", " + linkName;
            }
            if (!position.equals("")) {
                ret = ret + ", " + position;
            }
            String paramsStr = formatParams(params);
            if (!paramsStr.equals("")) {
                ret = ret + "\n" + "ページパラメータ:" + "\n" + paramsStr;
            }
            return ret;
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Same layout as formatLinkInfo, with the event name on the first line.
     */
    static String formatEventInfo(String eventName, HashMap params) {
        String ret = "";
        try {
            ret = "イベント名: " + eventName;
            String paramsStr = formatParams(params);
            if (!paramsStr.equals("")) {
                ret = ret + "\n" + "ページパラメータ:" + "\n" + paramsStr;
            }
            return ret;
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Builds one "key = value" line per entry, each ending in a newline, in the map's iteration
     * order. Keys and values are cast to String, so a non-String entry throws and the whole result
     * is "". A null map also gives "".
     */
    static String formatParams(HashMap params) {
        String ret = "";
        try {
            if (params != null) {
                String lines = "";
                for (Object o : params.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    lines += (String) entry.getKey() + " = " + (String) entry.getValue() + "\n";
                }
                ret = lines;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * collectLinks merges items with the same module name into one entry, so a module named in two
     * items prints its links together. The output has one line per module and link pair: "mod,
     * link, positions", or "mod, link" when the positions compress to nothing. A module with no
     * links gets a bare module line.
     */
    static String formatLinks(YSSensList linkData) {
        if (linkData == null) {
            return "";
        }
        try {
            // 同じモジュールに含まれるリンクをまとめる
            YSSensMap modules = new YSSensMap();
            for (Object linkDataItem : linkData) {
                collectLinks(linkDataItem, modules);
            }

            String ret = "";
            for (Object o : modules.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String m = (String) entry.getKey();
                // collectLinks always stores a YSSensMap per module. The map stays empty when the
                // item had no usable links, which leads to the bare module line.
                if (entry.getValue() instanceof YSSensMap && ((YSSensMap) entry.getValue()).size() != 0) {
                    for (Object o2 : ((YSSensMap) entry.getValue()).entrySet()) {
                        Map.Entry entry2 = (Map.Entry) o2;
                        String l = (String) entry2.getKey();
                        // The value is the position list built by groupPositions.
                        String pList = compressRanges(entry2.getValue());
                        if (!pList.equals("")) {
                            ret += m + ", " + l + ", " + pList + "\n";
                        } else {
                            ret += m + ", " + l + "\n";
                        }
                    }
                } else {
                    ret += m + "\n";
                }
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "linkData" and "keys" are each replaced by an empty container when absent or of another
     * type. A null parameters map throws and yields "".
     */
    static String formatLinkData(YSSensMap parameters) {
        try {
            YSSensList linkData = toLinkList(parameters.get("linkData"));
            HashMap keysParams = toHashMap(parameters.get("keys"));
            String ret = "リンクデータ:" + "\n" + formatLinks(linkData);
            String keysParamsStr = formatParams(keysParams);
            if (!keysParamsStr.equals("")) {
                ret += "ページパラメータ:" + "\n" + keysParamsStr;
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The item must be a YSSensMap. Its "mod" gives the module name, possibly "", and its "links"
     * are grouped into that module's map, which is created on first use. Results appear only in
     * the map passed in by the caller.
     */
    static void collectLinks(Object linkDataItem, YSSensMap modules) {
        try {
            if (modules == null) {
                modules = new YSSensMap();
            }
            if (linkDataItem != null && linkDataItem instanceof YSSensMap) {
                String mName = toModuleName(((YSSensMap) linkDataItem).get("mod"));
                if (modules.get(mName) == null) {
                    modules.put(mName, new YSSensMap());
                }
                groupPositions(((YSSensMap) linkDataItem).get("links"), (YSSensMap) modules.get(mName));
            }
        } catch (Exception e) {
        }
    }

    static String getName(YSSensMap data) {
        String ret = "";
        try {
            if (data != null && data.get("name") != null) {
                ret = data.get("name").toString();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns d itself when it is a YSSensList, so the caller iterates the original list;
     * otherwise returns an empty list.
     */
    static YSSensList toLinkList(Object d) {
        try {
            YSSensList retList = new YSSensList();
            if (d == null || !(d instanceof YSSensList)) {
                return retList;
            }
            retList = (YSSensList) d;
            return retList;
        } catch (Exception e) {
            return new YSSensList();
        }
    }

    /**
     * For each map in the links list with a non-empty "name", ensures a position list exists under
     * that name and appends the entry's params.pos when present. A name seen twice shares one
     * list: {name:a,pos:1} and {name:a,pos:2} give a → [1,2]. A name without pos still gets an
     * empty list, so it still appears as a link.
     */
    static void groupPositions(Object linkData, YSSensMap paramList) {
        try {
            if (paramList == null) {
                paramList = new YSSensMap();
            }
            if (linkData == null || !(linkData instanceof YSSensList) || ((YSSensList)linkData).size() == 0) {
                return;
            }

            // posの値をリンク名ごとにグルーピング
            for (Object linksData : ((YSSensList)linkData)) {
                if (linksData != null && linksData instanceof YSSensMap) {
                    String l = getName((YSSensMap) linksData);
                    if (!l.equals("") && paramList.get(l) == null) {
                        // name = l のリストがなければ追加
                        paramList.put(l, new ArrayList<String>());
                    }
                    if (!l.equals("")) {
                        String pos = getPosition((YSSensMap) linksData);
                        if (!pos.equals("")) {
                            // posの値を追加
                            ((List<String>) paramList.get(l)).add(pos);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing data map, a params value that is not a map, or a missing "pos" all give "".
     */
    static String getPosition(YSSensMap data) {
        String ret = "";
        try {
            if (data != null) {
                Object pp = data.get("params");
                if (pp != null && pp instanceof YSSensMap &&
                    ((YSSensMap)pp).get("pos") != null) {
                    ret = ((YSSensMap)pp).get("pos").toString();
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns d itself when it is a HashMap, otherwise a new empty map.
     */
    static HashMap toHashMap(Object d) {
        try {
            HashMap retList = new HashMap();
            if (d == null || !(d instanceof HashMap)) {
                return retList;
            }
            retList = (HashMap)d;
            return retList;
        } catch (Exception e) {
            return new HashMap();
        }
    }

    /**
     * The module entry may be a plain string or a map holding "name". Any other type, or a missing
     * name, gives "", which formatLinks still uses as a module key.
     */
    static String toModuleName(Object d) {
        String ret = "";
        try {
            if (d instanceof String) {
                ret = d.toString();
            } else if (d instanceof YSSensMap) {
                Object oName = ((YSSensMap)d).get("name");
                if (oName == null) {
                    return ret;
                }
                ret = oName.toString();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this must run on such a thread, for example
     * the main thread.
     */
    @Override
    public void run() {
        if (this.context != null) {
            // The first line is the message followed by the space ID; the detail text goes below
            // it.
            String logMsg = message + "ログ（SpaceID: " + spaceId + "）" + "\n" + detail;
            Toast.makeText(this.context, logMsg, Toast.LENGTH_LONG).show();
        }
    }
}
