/*
 * Checks the two ways MainActivity warns Unity about memory after initMemoryWarningPlugin:
 * onTrimMemory at a severe level, and a storage-low broadcast reaching the registered receiver.
 */
package jp.co.jalmevik.android.plugin.common;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import jp.co.jalmevik.android.plugin.PluginTestCase;

import org.junit.Test;

public class MemoryWarningTest extends PluginTestCase {

    @Test
    public void lowMemoryAlertsUnity() {
        activity.initMemoryWarningPlugin("Memory", "OnLowMemory");
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // TRIM_MEMORY_MODERATE must send nothing, so the test expects exactly one message, the one
        // from the COMPLETE call, addressed to the object named in the init call.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals(Arrays.asList("Android Low Memory!!"), messagesTo("OnLowMemory"));
        assertEquals("Memory", UnityPlayer.sentMessages.get(0)[0]);
    }

    @Test
    public void storageLowBroadcastAlertsUnity() throws Exception {
        activity.initMemoryWarningPlugin("Memory", "OnLowMemory");
        activity.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        activity.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // Idling the main looper once delivers the two queued broadcasts; only the LOW one should
        // reach Unity, with the action string as its text.
        await(() -> true);
        assertEquals(Arrays.asList(Intent.ACTION_DEVICE_STORAGE_LOW), messagesTo("OnLowMemory"));
    }
}
