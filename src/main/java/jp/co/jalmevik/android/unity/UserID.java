/*
 * Gives each installation one stable user ID: the first call stores a random UUID in the app's
 * private preferences, and later calls read it back.
 */
package jp.co.jalmevik.android.unity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.co.jalmevik.android.plugin.AppValues;

/**
 * ユーザーID。初回に UUID で作り、プリファレンスに保存して以後同じものを返す。
 */
public class UserID {
    private static final String PREF_USER_ID = "user_id";

    /**
     * synchronized keeps two first calls in one process from each creating and storing a different
     * UUID.
     */
    public static synchronized String getRawUUID(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(AppValues.PREFERENCES_KEY, Context.MODE_PRIVATE);
        String userId = pref.getString(PREF_USER_ID, "");
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString();
            // commit writes synchronously, so the ID is stored before any caller uses it.
            pref.edit().putString(PREF_USER_ID, userId).commit();
        }
        return userId;
    }
}
