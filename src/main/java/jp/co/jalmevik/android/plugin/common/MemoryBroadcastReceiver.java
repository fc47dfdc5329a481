/*
 * Forwards a low-storage broadcast to Unity: onReceive logs every action it gets, but calls
 * UnitySendMessage only for ACTION_DEVICE_STORAGE_LOW, and it passes the action string itself as
 * the message text.
 */
package jp.co.jalmevik.android.plugin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.co.jalmevik.android.plugin.AppValues;

/**
 * ストレージ残量の通知を受け、不足したら Unity に知らせる。
 */
public class MemoryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.d(this, "onReceive : " + action);
        // Any other action, such as ACTION_DEVICE_STORAGE_OK, stops after the log line.
        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            UnityPlayer.UnitySendMessage(AppValues.UNITY_MEMORYALERT_OBJECT_NAME,
                    AppValues.ALERT_LOW_MEMORY_CALLBACK, action);
        }
    }
}
