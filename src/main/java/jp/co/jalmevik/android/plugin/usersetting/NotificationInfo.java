/*
 * Holds one local notification read from JSON, with defaults so that a partial or unreadable entry
 * still yields an object: missing strings become "" and a missing time array leaves when empty.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import java.util.ArrayList;

import jp.co.jalmevik.android.plugin.json.JsonControler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカル通知1件分: {"id":…,"title":…,"body":…,"time":[epoch ms, …]}
 */
public class NotificationInfo {
    public String id = "";
    public String title = "";
    public String body = "";
    public ArrayList<Long> when = new ArrayList<Long>();

    public static NotificationInfo parse(JSONObject json) {
        NotificationInfo info = new NotificationInfo();
        info.id = JsonControler.getString(json, "id");
        info.title = JsonControler.getString(json, "title");
        info.body = JsonControler.getString(json, "body");
        JSONArray times = JsonControler.getJSONArray(json, "time");
        if (times != null) {
            for (int i = 0; i < times.length(); i++) {
                // optLong gives 0 for an entry that is not a number, so ["x", 5000] adds 0 and
                // then 5000; entries keep their array order, and duplicates are kept.
                info.when.add(times.optLong(i));
            }
        }
        return info;
    }

    /**
     * JSONでない文字列は id が空のものになる(登録されない)。
     */
    public static NotificationInfo parse(String json) {
        try {
            return parse(new JSONObject(json));
        } catch (JSONException e) {
            // Any syntax error yields a fresh object with every field at its default, rather than
            // a partial parse.
            return new NotificationInfo();
        }
    }
}
