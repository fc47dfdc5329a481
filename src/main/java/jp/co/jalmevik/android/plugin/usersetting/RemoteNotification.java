/*
 * Posts one status-bar notification for a remote message that opens the given activity when
 * tapped. Every call reuses one fixed notification ID, so a new message replaces the one already
 * shown.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.aeriamobile.crosssummoner.R;

public class RemoteNotification {


	/**
	 * The same ID, with no tag, is used for every post.
	 */
	private static final int NOTIFY_ID = 0x1001;
	
  /**
   * The constructor's empty ticker and time are overwritten with the ticker argument and a fresh
   * time before posting.
   */
  public static void sendNotification(Context caller, Class<?> activityToLaunch, String title,
                                      String msg, String ticker, int numberOfEvents, boolean flashLed,
                                      boolean vibrate){
      // ステータスバーに追加
      NotificationManager notifier = (NotificationManager) caller.
                                      getSystemService(Context.NOTIFICATION_SERVICE);

      // ステータスバー
      Notification notify = new Notification(R.drawable.icon,
              "",
              System.currentTimeMillis());
      // アイコン
      notify.icon = R.drawable.icon;
      // スクロールテキスト
      notify.tickerText = ticker;
      // 通知時刻
      notify.when = System.currentTimeMillis();
      // イベント番号
      notify.number = numberOfEvents;

      // タップで自動的にキャンセル
      notify.flags = notify.flags | Notification.FLAG_AUTO_CANCEL;

      // ライト点灯
      if (flashLed) {
          notify.flags = notify.flags | Notification.FLAG_SHOW_LIGHTS;
          notify.ledARGB = Color.CYAN;
          notify.ledOnMS = 500;
          notify.ledOffMS = 500;
      }

      // バイブレーション
      if (vibrate) {
          notify.vibrate = new long[] { 100, 200, 200, 200, 200, 200, 1000, 200, 200, 200, 1000, 200 };
      }

      // ステータスポップアップ
      Intent toLaunch = new Intent(caller, activityToLaunch);
      // With CLEAR_TOP and SINGLE_TOP, an existing instance of the activity is brought forward and
      // the activities above it are cleared, instead of a new instance being stacked.
      toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // Request code 0 means repeated calls for the same activity share one PendingIntent.
      PendingIntent intentBack = PendingIntent.getActivity(caller, 0, toLaunch, 0);
      notify.setLatestEventInfo(caller, title, msg, intentBack);

      // 通知送信
      notifier.notify(NOTIFY_ID, notify);
  }
}
