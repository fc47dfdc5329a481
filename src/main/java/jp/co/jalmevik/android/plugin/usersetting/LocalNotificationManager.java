/*
 * Schedules, stores, cancels and shows local notifications keyed by a string ID, each ID holding
 * one title, one body and a list of fire times in milliseconds. init must run first: it fills the
 * static context, handler, managers and ID map, and registers this receiver for NOTIFY_ACTION
 * intents with the localnotification data scheme. The public set and remove calls post their work
 * to the app handler, which updates AlarmManager, the in-memory map and a JSON copy in shared
 * preferences, in that order. When an alarm fires, onReceive builds the notification from the
 * intent extras; on boot it rebuilds the map from preferences and reschedules. Each alarm and
 * shown notification is addressed by the data URI localnotification:<id> plus the fire time in
 * whole seconds, so the cancel code rebuilds that same pair.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.aeriamobile.crosssummoner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.json.JsonControler;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationManager extends BroadcastReceiver {

    /**
     * Action of every alarm broadcast; the receiver registered in init matches it together with
     * NOTIFY_SCHEME.
     */
    private static final String NOTIFY_ACTION = "com.aeriamobile.crosssummoner.intent.LocalNotificationAlarm";
    // 通知IDごとのインテント (PendingIntent と通知を ID ごとに分ける)
    private static final String NOTIFY_SCHEME = "localnotification";
    /**
     * Extra keys written when an alarm is set and read back in onReceive; NOTIFY_WHEN holds the
     * time as a decimal string, not a long.
     */
    private static final String NOTIFY_WHEN = "NotifyWhen";
    private static final String NOTIFY_TITLE = "NotifyTitle";
    private static final String NOTIFY_MSG = "NotifyMessage";
    private static final String NOTIFY_EVENTCNT = "NotifyEventCnt";
    private static final String NOTIFY_SHOWLIGHT = "NotifyShowLight";
    private static final String NOTIFY_VIBRATE = "NotifyVibrate";
    private static NotificationManager mNotificationManager;
    private static AlarmManager mAlarmManager;
    /**
     * Maps each ID to its NotificationInfo for alarms set in this process or restored at boot. It
     * stays null until init or a boot broadcast creates it, and the stored preference is always
     * rewritten from it.
     */
    private static HashMap<String, NotificationInfo> mNotificationIdMap;
    private static Context mContext;
    /**
     * Looper on which all posted scheduling and removal run; only init sets it.
     */
    private static Handler mHandler;

    /**
     * Preference key whose value is a JSON object mapping each ID to the string form of
     * getNotification's result, or "" when nothing is stored.
     */
    private static final String PREF_LOCALNOTIFY = "local_notification";
    
    public static void init(Context context, Handler appHandler) {
        // Save base variables
        mContext = context;
        mHandler = appHandler;

        // Get managers
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Create new map
        mNotificationIdMap = new HashMap<String, NotificationInfo>();

        // Register our receiver
        IntentFilter filter = new IntentFilter(NOTIFY_ACTION);
        filter.addDataScheme(NOTIFY_SCHEME);
        // Registered on the application context with a fresh instance; all state lives in the
        // statics, so any instance works.
        mContext.getApplicationContext().registerReceiver(new LocalNotificationManager(), filter);
    }

    /**
     * 登録解除系
     */
    public synchronized static void removeNotification(final String id) {
        // Null or empty IDs return at once. synchronized covers only this check and the post,
        // while the removal itself runs later on the handler thread, in order with set calls.
        if (TextUtils.isEmpty(id) == true) {
            return;
        }

        // Do removal in app looper
        mHandler.post(new Runnable() {
            public void run() {
                // 指定IDの通知を削除する
                removeNotificationAlarm(id);
            }
        });
    }

    /**
     * 登録系
     */
    public synchronized static void setNotification(final String notificationData) {
        if (TextUtils.isEmpty(notificationData) == true) {
            return;
        }

        // Do schedule in app looper
        mHandler.post(new Runnable() {
            // On the handler thread this parses the data and drops entries with an empty ID. It
            // then cancels every alarm of an earlier entry with the same ID before scheduling,
            // since times the new entry lacks would otherwise still fire under their own request
            // codes.
            public void run() {
                // Parse json
                NotificationInfo notify = NotificationInfo.parse(notificationData);
                if (notify.id.isEmpty()) {
                    return;
                }

                // ID重複の場合は事前に削除する
                removeNotificationAlarm(notify.id);

                // Set alarm
                setLocalNotificationAlarm(notify);
            }
        });
    }

    public synchronized static void setNotification(final NotificationInfo notificationInfo) {
        // Checked on the calling thread; a null argument or null id throws NullPointerException
        // here.
        if (notificationInfo.id.isEmpty()) {
            return;
        }

        // Do schedule in app looper
        mHandler.post(new Runnable() {
            public void run() {
                // ID重複の場合は事前に削除する
                removeNotificationAlarm(notificationInfo.id);

                // Set alarm
                setLocalNotificationAlarm(notificationInfo);
            }
        });
    }
    
    /**
     * 取得
     */
    public static JSONObject getNotification(String id) {
        // Returns null for an unknown ID and for any failure while building the JSON.
        JSONObject notificationInfo = null;
        if (!isIdExist(id)) {
            return notificationInfo;
        }

        notificationInfo = new JSONObject();
        JSONArray notificationArray = new JSONArray();
        try {
            // Get notification info
            NotificationInfo notificationObject = mNotificationIdMap.get(id);
            // Parse notification info
            String title = notificationObject.title;
            String body = notificationObject.body;
            ArrayList<Long> when = notificationObject.when;
            // Create json array
            int whenSize = when.size();
            // Gives one entry per fire time, each repeating id, title and body; e.g. id "e1" with
            // times [1000, 2000] gives
            // {"notifications":[{"id":"e1",...,"time":1000},{...,"time":2000}]}.
            for (int i = 0; i < whenSize; i++) {
                // Create obj
                JSONObject tempObj = new JSONObject();
                // Add to obj
                tempObj.put("id", id);
                tempObj.put("title", title);
                tempObj.put("body", body);
                tempObj.put("time", when.get(i));
                // Add to array
                notificationArray.put(tempObj);
            }
            // Add array to json object
            notificationInfo.put("notifications", notificationArray);

            LogUtil.d("LocalNotificationManager",
                    "getNotification : " + notificationArray.toString());
        } catch (Exception ex) {
            LogUtil.e("LocalNotificationManager", "getNotification Exception : " + ex.toString());
            notificationInfo = null;
        }

        return notificationInfo;
    }
    
    /**
     * For each stored time it rebuilds the intent and request code used when scheduling, so both
     * the shown notification and the pending alarm are cancelled. It then drops the ID and
     * rewrites preferences.
     */
    public static void removeNotificationAlarm(String id) {
        if (!isIdExist(id)) {
            // ID不一致の場合は処理なし
            return;
        }

        NotificationInfo notificationInfo = mNotificationIdMap.get(id);
        ArrayList<Long> whenList = notificationInfo.when;
        int whenListSize = whenList.size();
        for (int i = 0; i < whenListSize; i++) {
            Long whenMSec = whenList.get(i);
            // The request code and notification ID are the time in whole seconds; e.g. 90061500 ms
            // gives 90061. Integer.valueOf throws NumberFormatException once the seconds pass
            // 2147483647.
            Long whenSec = TimeUnit.MILLISECONDS.toSeconds(whenMSec);
            int whenSecInt = Integer.valueOf(String.valueOf(whenSec));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(NOTIFY_ACTION);
            // Extras take no part in PendingIntent matching; action, data URI and request code
            // alone select the alarm, so these values only mirror the scheduled intent.
            bundle.putString(NOTIFY_WHEN, String.valueOf(whenMSec));
            bundle.putString(NOTIFY_TITLE, notificationInfo.title);
            bundle.putString(NOTIFY_MSG, notificationInfo.body);
            bundle.putBoolean(NOTIFY_SHOWLIGHT, false);
            bundle.putBoolean(NOTIFY_VIBRATE, false);
            bundle.putInt(NOTIFY_EVENTCNT, 1);
            intent.putExtras(bundle);
            intent.setData(Uri.fromParts(NOTIFY_SCHEME, id, null));
            PendingIntent sender = PendingIntent.getBroadcast(mContext, whenSecInt, intent, 0);
            // The tag is the data string, e.g. "localnotification:e1", the same tag onReceive
            // posts with.
            mNotificationManager.cancel(intent.getDataString(), whenSecInt);
            mAlarmManager.cancel(sender);
            LogUtil.d("LocalNotificationManager", "removeNotificationAlarm, id : " + id + " when : " + whenSecInt);
        }

        // Remove from notification hash map
        mNotificationIdMap.remove(id);

        // Save to preference
        saveNotificationToPreference();
    }

    /**
     * 全ての通知を削除する
     */
    public static void removeAllNotification() {
        // Works from the stored preference rather than the map, so alarms saved by an earlier
        // process are cancelled even when the map here is empty.
        LogUtil.d("LocalNotificationManager", "removeAllNotification");
        // clear all
        try {
            //SharedPreferences読み出し
            SharedPreferences pref=mContext.getSharedPreferences(AppValues.PREFERENCES_KEY, Context.MODE_PRIVATE);
            String notifications =pref.getString(LocalNotificationManager.PREF_LOCALNOTIFY, "");
            if (!notifications.equals("")) {
                // KEYを取得
                JSONObject jsonObj = new JSONObject(notifications);
                Iterator<?> it = jsonObj.keys();
                    
                while(it.hasNext()) {
                    String key   = it.next().toString();
                    // Each value is itself a JSON string, as saveNotificationToPreference writes
                    // it, so it is parsed a second time below.
                    String value = jsonObj.get(key).toString();
                    
                    // localNotification のjsonを取得
                    JSONObject notificationJson = new JSONObject(value);
                    // notificationsJsonArrayを取得
                    JSONArray notificationAry = JsonControler.getJSONArray(notificationJson,"notifications");

                    for (int j = 0; j < notificationAry.length(); j++){
                        // 各通知jsonを取得
                        JSONObject notification = (JSONObject)notificationAry.get(j);
                        Long whenMSec = JsonControler.getLong(notification,"time");
                        Long whenSec = TimeUnit.MILLISECONDS.toSeconds(whenMSec);
                        int whenSecInt = Integer.valueOf(String.valueOf(whenSec));
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(NOTIFY_ACTION);
                        bundle.putString(NOTIFY_WHEN, String.valueOf(whenMSec));
                        // Only the time extra is set, which is enough because extras do not affect
                        // matching.
                        intent.putExtras(bundle);
                        intent.setData(Uri.fromParts(NOTIFY_SCHEME, key, null));
                        PendingIntent sender = PendingIntent.getBroadcast(mContext, whenSecInt, intent, 0);
                        mNotificationManager.cancel(intent.getDataString(), whenSecInt);
                        // Remove from alert manager
                        mAlarmManager.cancel(sender);
                        LogUtil.d("LocalNotificationManager", "removeAllNotification whenSecInt : " + whenSecInt);
                    }

                }
            }
        } catch (Exception ex) {
            // A parse failure stops cancelling at that entry, but the map is still cleared and the
            // stored value reset below.
            LogUtil.e("LocalNotificationManager", "removeAllNotification Exception : " + ex.toString());
        }

        // clear all hash map
        if (mNotificationIdMap != null) {
            // The null check lets this run before init; saveNotificationToPreference also treats a
            // null map as empty and stores "".
            mNotificationIdMap.clear();
        }

        // save void to preference
        saveNotificationToPreference();
    }

    /**
     * Reached from the setNotification runnables and directly from the boot path. It removes no
     * existing alarms, so callers clear the ID first when they need to.
     */
    public static void setLocalNotificationAlarm(NotificationInfo notificationInfo){
        ArrayList<Long> whenList = notificationInfo.when;
        int whenListSize = whenList.size();
        for (int i = 0; i < whenListSize; i++) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(NOTIFY_ACTION);
            Long whenMSec = whenList.get(i);
            Long whenSec = TimeUnit.MILLISECONDS.toSeconds(whenMSec);
            bundle.putString(NOTIFY_WHEN, String.valueOf(whenMSec));
            bundle.putString(NOTIFY_TITLE, notificationInfo.title);
            bundle.putString(NOTIFY_MSG, notificationInfo.body);
            bundle.putBoolean(NOTIFY_SHOWLIGHT, false);
            bundle.putBoolean(NOTIFY_VIBRATE, false);
            bundle.putInt(NOTIFY_EVENTCNT, 1);
            intent.putExtras(bundle);
            intent.setData(Uri.fromParts(NOTIFY_SCHEME, notificationInfo.id, null));
            // Two times in the same second give the same request code and data, hence one
            // PendingIntent, so the later set replaces the earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(mContext,
                    Integer.valueOf(String.valueOf(whenSec)), intent, 0);
            // 現在時刻より時間が後なら通知を入れる
            if (System.currentTimeMillis() < whenMSec) {
                // Only future times are scheduled, and RTC_WAKEUP wakes the device at that
                // wall-clock time; past times are still kept in the map and in preferences below.
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, whenMSec, sender);
            }
            LogUtil.d("LocalNotificationManager", "setLocalNotificationAlarm, set whenSec : " + whenSec);
        }
        
        // Add to notification hash map
        mNotificationIdMap.put(notificationInfo.id, notificationInfo);
        // Save to preference
        saveNotificationToPreference();
    }

    /**
     * ローカル通知を生成する
     * 
     * @param when
     *            (long)時刻
     * @param title
     *            (String)タイトル
     * @param msg
     *            (String)メッセージ
     * @param numberOfEvents
     *            (int)通知イベントNo
     * @param flashLed
     *            (boolean)ライト点滅を行うか
     * @param vibrate
     *            (boolean)バイブを行うか
     * @param intent
     *            (PendingIntent)レイヤーを起動するためのインテント
     */
    public static Notification createLocalNotification(Long when, String title, String msg,
            int numberOfEvents, boolean flashLed, boolean vibrate, PendingIntent intent) {
        // ステータスバー
        Notification notify = new Notification(R.drawable.icon, title, when);
        // アイコン
        notify.icon = R.drawable.icon;
        // イベント番号
        notify.number = numberOfEvents;

        // タップで自動的にキャンセル
        notify.flags = notify.flags | Notification.FLAG_AUTO_CANCEL;

        // ライト点灯
        if (flashLed) {
            // The LED blinks cyan, 500 ms on and 500 ms off, only when flashLed is set.
            notify.flags = notify.flags | Notification.FLAG_SHOW_LIGHTS;
            notify.ledARGB = Color.CYAN;
            notify.ledOnMS = 500;
            notify.ledOffMS = 500;
        }

        // バイブレーション
        if (vibrate) {
            // Durations in milliseconds that alternate between waiting and vibrating, starting
            // with a 100 ms wait.
            notify.vibrate = new long[] {
                    100, 200, 200, 200, 200, 200, 1000, 200, 200, 200, 1000, 200
            };
        }

        // ステータスポップアップ
        notify.setLatestEventInfo(mContext, title, msg, intent);

        // Returned without being posted, so the caller picks tag and ID. The constructor's title
        // doubles as the ticker text, and setLatestEventInfo uses the static mContext.
        return notify;
    }

    /**
     * map にID登録があるか取得
     */
    private static boolean isIdExist(String id) {
        // Throws NullPointerException while the map is still null, that is before init or a boot
        // broadcast.
        return mNotificationIdMap.containsKey(id);
    }

    /**
     * Save notification to preference.<br>
     * Do not directly use func from outside.
     */
    private static void saveNotificationToPreference(){
        // Rewrites the whole stored value from the map on each call, and commit writes it before
        // returning.
        SharedPreferences pref = mContext.getSharedPreferences(AppValues.PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        
        if (mNotificationIdMap == null || mNotificationIdMap.isEmpty()) {
            //empty
            LogUtil.d("LocalNotificationManager", "saveNotificationToPreference, notificationJsonMap : nothing");
            editor.putString(PREF_LOCALNOTIFY, "");
        }else{
            HashMap<String,String> notificationJsonMap = new HashMap<String, String>();
            for (Map.Entry<String, NotificationInfo> entry : mNotificationIdMap.entrySet()) {
                String notificationId = entry.getKey();
                JSONObject notificationInfoJson = getNotification(notificationId);
                // Stored as a string, not a nested object, which is why both readers parse each
                // value again.
                notificationJsonMap.put(notificationId,notificationInfoJson.toString());
            }

            LogUtil.d("LocalNotificationManager", "saveNotificationToPreference, notificationJsonMap : "+notificationJsonMap.toString());
            
            editor.putString(PREF_LOCALNOTIFY, new JSONObject(notificationJsonMap).toString());
            
        }
        
        
        editor.commit();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // May run in a process where init never ran, so context and managers are first refreshed
        // from the delivered context.
        LogUtil.d(this, "LocalNotificationManager onReceive intent.getAction() = "+intent.getAction());
        // 通知一覧の初期化
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        
        try {
            // ブート完了時の処理を行う
            if( intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ){
                // The boot restore builds a new map and reschedules each stored ID, which also
                // writes preferences back.
                mNotificationIdMap = new HashMap<String, NotificationInfo>();
                //SharedPreferences読み出し
                SharedPreferences pref=mContext.getSharedPreferences(AppValues.PREFERENCES_KEY, Context.MODE_PRIVATE);
                String notifications =pref.getString(LocalNotificationManager.PREF_LOCALNOTIFY, "");
                if (!notifications.equals("")) {
                    // KEYを取得
                    JSONObject jsonObj = new JSONObject(notifications);
                    
                    Iterator<?> it = jsonObj.keys();
                    while(it.hasNext()) {
                        String key   = it.next().toString();
                        String value = jsonObj.get(key).toString();
                        
                        // localNotification のjsonを取得
                        JSONObject notificationJson = new JSONObject(value);
                        // notificationsJsonArrayを取得
                        JSONArray notificationAry = JsonControler.getJSONArray(notificationJson,"notifications");
                        
                        // ユニークキーキーなのを利用して0固定
                        JSONObject notification = (JSONObject)notificationAry.get(0);
                        // Title and body come from entry 0 only, since every entry of an ID
                        // repeats them. The array must therefore be non-empty: an empty one makes
                        // the get(0) above throw, and the catch below ends the restore.
                        NotificationInfo notificationInfo = new NotificationInfo();
                        notificationInfo.id = key;
                        notificationInfo.title = JsonControler.getString(notification,"title");
                        notificationInfo.body  = JsonControler.getString(notification,"body");
                        notificationInfo.when  = new ArrayList<Long>();
                        // 各時刻情報取得
                        for (int j = 0; j < notificationAry.length(); j++){
                            JSONObject notificationAtTime = (JSONObject)notificationAry.get(j);
                            // Every stored time is restored, past ones included, and
                            // setLocalNotificationAlarm then schedules only future ones. It is
                            // called directly because mHandler may be unset on this path.
                            notificationInfo.when.add(JsonControler.getLong(notificationAtTime,"time"));
                        }
                        // 各時刻にアラームを設定
                        setLocalNotificationAlarm(notificationInfo);
                    }
                    
                }else{
                    // Nothing stored means nothing to restore.
                    return;
                }
            }else if (intent.getAction().equals(NOTIFY_ACTION)){
                // ローカル通知のインテントを受信したの処理
                Bundle bundle = intent.getExtras();
                
                // 通知に必要となるものを全て取得
                Long whenMSec = Long.valueOf(bundle.getString(NOTIFY_WHEN));
                // The same seconds value the cancel paths use as request code and notification ID,
                // e.g. 90061500 ms gives 90061.
                int whenSecInt = Integer.valueOf(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(whenMSec)));
                String title = bundle.getString(NOTIFY_TITLE);
                String msg = bundle.getString(NOTIFY_MSG);
                // Alarms set by this class always carry one event, no light and no vibration.
                int eventcnt = bundle.getInt(NOTIFY_EVENTCNT);
                boolean showLight = bundle.getBoolean(NOTIFY_SHOWLIGHT);
                boolean vibrate = bundle.getBoolean(NOTIFY_VIBRATE);
                
                // ローカル通知送信
                Intent pintent = new Intent(context, MainActivity.class);
                // Tapping opens MainActivity; request code 0 means every local notification shares
                // one content PendingIntent.
                PendingIntent pendingintent = PendingIntent.getActivity(context, 0, pintent, 0);
                // Tag and ID match what removeNotificationAlarm cancels, so a later removal also
                // clears a notification already shown.
                mNotificationManager.notify(intent.getDataString(), whenSecInt, createLocalNotification(whenMSec, title, msg, eventcnt, showLight, vibrate,  pendingintent));
                
                // 使用済みインテントは破棄する
                PendingIntent sender = PendingIntent.getBroadcast(mContext, whenSecInt, intent, 0);
                // Found by the received intent's action and data plus this request code, i.e. the
                // alarm that just fired.
                mAlarmManager.cancel(sender);
                
            }
            
        } catch (Exception ex) {
            // This also catches the NullPointerException thrown when an intent has no action.
            LogUtil.e(this, "LocalNotificationRecieve Exception = "+ex.toString());
        }
        
    }

}
