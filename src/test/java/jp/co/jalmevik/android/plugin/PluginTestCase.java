package jp.co.jalmevik.android.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

/** MainActivity as Robolectric builds it, and the game's server on 127.0.0.1 behind it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
    protected GameServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpPlugin() throws Exception {
        UnityPlayer.sentMessages.clear();
        server = new GameServer(0);
        server.addProduct("gem_small", "Small gems", "120", "100");
        server.addProduct("gem_large", "Large gems", "980", "1000");
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Unity's start call, against the server. */
    protected void initPlugin() {
        activity.initPlugin(true, "app-1", server.host(), "game", "Game", "OnLogin", "OnLoginError");
    }

    /** The texts Unity got on that callback, oldest first. */
    protected static List<String> messagesTo(String callback) {
        List<String> texts = new ArrayList<String>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] message : UnityPlayer.sentMessages) {
                if (callback.equals(message[1])) {
                    texts.add(message[2]);
                }
            }
        }
        return texts;
    }

    /** Waits for the first message on that callback and returns its text. */
    protected static String awaitMessage(final String callback) throws Exception {
        await(() -> !messagesTo(callback).isEmpty());
        return messagesTo(callback).get(0);
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }
}
