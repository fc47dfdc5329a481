package jp.co.jalmevik.android.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import jp.co.jalmevik.android.plugin.PluginTestCase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TwitterServer;

public class TwitterTest extends PluginTestCase {
    /** The port that src/test/resources/twitter4j.properties names. */
    private static TwitterServer twitter = new TwitterServer(18741);

    /**
     * One instance serves every test, so statuses and mediaSizes accumulate across tests; that is
     * why the tests read only the last entry of each.
     */
    @BeforeClass
    public static void startTwitter() throws Exception {
        twitter.start();
    }

    @AfterClass
    public static void stopTwitter() {
        twitter.stop();
    }

    @Before
    public void initTwitter() throws Exception {
        // mTwitter is static on MainActivity, so without clearing it an authorization from an
        // earlier test would carry into the next one and defeat the not-authorized check.
        Field authorized = MainActivity.class.getDeclaredField("mTwitter");
        authorized.setAccessible(true);
        authorized.set(null, null);
        activity.initTwitterPlugin("OnAuth", "OnAuthError", "OnTweet", "OnTweetError", "OnImage", "OnImageError",
                "consumer-key", "consumer-secret");
    }

    @Test
    public void authorizationInTheWebViewReachesUnity() throws Exception {
        authorize();
        assertEquals(Arrays.asList("auth success"), messagesTo("OnAuth"));
    }

    @Test
    public void statusIsPostedOnlyOnceAuthorized() throws Exception {
        // The messages are read right after each call with no await, so these checks rely on the
        // callbacks being sent before the call returns.
        activity.twitterUpdateStatus("Before");
        assertEquals(Arrays.asList("Twitter not authorized"), messagesTo("OnTweetError"));

        authorize();
        activity.twitterUpdateStatus("Level 10 cleared");
        assertEquals(Arrays.asList("Level 10 cleared"), messagesTo("OnTweet"));
        assertEquals("Level 10 cleared", twitter.statuses.get(twitter.statuses.size() - 1));
    }

    @Test
    public void statusWithImageIsPosted() throws Exception {
        authorize();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 1, 2, (byte) 0xff};
        activity.twitterUpdateStatusWithImage("My team", png);
        assertEquals(Arrays.asList("My team"), messagesTo("OnImage"));
        assertEquals("My team", twitter.statuses.get(twitter.statuses.size() - 1));
        assertEquals(Integer.valueOf(png.length), twitter.mediaSizes.get(twitter.mediaSizes.size() - 1));
    }

    /** Plays the browser: follows the WebView's page on the stand-in and hands back its redirect. */
    private void authorize() throws Exception {
        activity.twitterAuth();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // twitterAuth adds the WebView as the content view's last child, which is where this looks
        // for it.
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the callback URL can be read from the Location header
        // instead of being fetched.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        // Passing the callback URL to both page events stands in for a real WebView reaching the
        // redirect target.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, callback, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, callback);
    }
}
