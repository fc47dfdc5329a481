/*
 * Static readers over org.json that turn a missing key into a default value instead of a
 * JSONException, so parsers such as NotificationInfo can read optional fields without try blocks.
 */
package jp.co.jalmevik.android.plugin.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON読み出し用ユーティリティクラス。キーがない場合も例外を投げない。
 */
public class JsonControler {

    /**
     * @return 値の文字列。キーがない、または null の場合は ""
     */
    public static String getString(JSONObject json, String key) {
        // isNull is true both for an absent key and for JSON null, so {"id":null} gives "" rather
        // than the text "null"; other values, such as numbers, come back as their string form.
        return json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * @return 値。キーがない場合は 0
     */
    public static Long getLong(JSONObject json, String key) {
        // optLong also converts numeric strings, and it yields 0 when the value cannot be read as
        // a number.
        return json.optLong(key);
    }

    /**
     * @return 値。キーがない場合は null
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    /**
     * @return index の値。ない場合は null
     */
    public static JSONObject getJSONObject(JSONArray array, int index) {
        return array.optJSONObject(index);
    }

    /**
     * @return 値。キーがない場合は null
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }
}
