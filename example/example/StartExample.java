/*
 * The start example: plays the Unity game's part, and no more. It starts the game-server stand-in
 * on 127.0.0.1 with two products, gives the billing stand-in's store their local prices, builds
 * MainActivity under Robolectric (the Android host here) and calls it as a Unity game would, then
 * prints what Unity was sent and the alarms scheduled. It asserts nothing.
 * Run: mvn -q -Pexample test
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.purchaseV3.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(0);
        server.addProduct("gem_small", "Small gems", "120", "100");
        server.addProduct("gem_large", "Large gems", "980", "1000");
        server.start();
        PlayStore.listProduct("gem_small", "0.99", "USD");
        PlayStore.listProduct("gem_large", "7.99", "USD");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.initPlugin(true, "app-1", server.host(), "game", "Game", "OnLogin", "OnLoginError");
        activity.initPurchase("OnProductList", "OnProductListError", "OnPurchase", "OnPurchaseError",
                "OnConsume", "OnConsumeError");
        activity.initMemoryWarningPlugin("Game", "OnLowMemory");
        activity.getProductList();
        long inAnHour = System.currentTimeMillis() + 3600 * 1000L;
        activity.setLocalNotification("{\"notifications\":[{\"id\":\"1\",\"title\":\"Stamina\","
                + "\"body\":\"Your stamina is full\",\"time\":[" + inAnHour + "]}]}");

        // Idle the main looper until Unity has heard from the billing setup, the login and the
        // product list.
        long end = System.currentTimeMillis() + 10000;
        while (UnityPlayer.sentMessages.size() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("Alarm scheduled for " + new Date(alarm.triggerAtTime));
        }
        server.stop();
    }
}
