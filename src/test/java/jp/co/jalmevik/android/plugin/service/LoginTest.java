package jp.co.jalmevik.android.plugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.PluginTestCase;
import jp.co.jalmevik.android.unity.UserID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class LoginTest extends PluginTestCase {

    @Test
    public void loginSendsTheSessionIdToUnityAndKeepsEachCookie() throws Exception {
        server.loginCookies.add("AWSELB=node-1");
        initPlugin();
        String sessionId = awaitMessage("OnLogin");
        // The server keys sessions by the user's UUID, so the ID Unity gets must be the one issued
        // for this installation.
        assertEquals(server.sessions.get(UserID.getRawUUID(activity)), sessionId);
        String cookies = CookieManager.getInstance().getCookie(AppValues.DOMAIN);
        assertTrue(cookies, cookies.contains("AWSELB=node-1") && cookies.contains("PHPSESSID=" + sessionId));
    }

    @Test
    public void failedLoginSendsTheErrorOnce() throws Exception {
        server.stop();
        initPlugin();
        // With no server, the login reports the code "4" to Unity.
        assertEquals("4", awaitMessage("OnLoginError"));
        // Waiting and idling again gives any late duplicate time to arrive before the count is
        // checked.
        Thread.sleep(200);
        await(() -> true);
        assertEquals(Arrays.asList("4"), messagesTo("OnLoginError"));
    }

    @Test
    public void gcmRegistrationReachesTheServer() throws Exception {
        initPlugin();
        awaitMessage("OnLogin");
        // A successful login starts the GCM registration service with the REGISTER action.
        assertEquals("com.google.android.c2dm.intent.REGISTER",
                shadowOf(activity).getNextStartedService().getAction());

        final String userId = UserID.getRawUUID(activity);
        // deliver plays the GCM answer; the plugin must then post the registration ID to the
        // server under this user's UUID.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-1"));
        await(() -> "reg-1".equals(server.registrations.get(userId)));
        assertEquals("reg-1", activity.getGCMRegistrationId());
        Map<String, String> body = new HashMap<String, String>();
        body.put("social_id", userId);
        body.put("registration", "reg-1");
        // The registration post must sign its form body, social_id and registration, along with
        // the OAuth fields.
        assertSigned(server.authorizations.get("/login/registnotify"), "http://" + server.host() + "/login/registnotify", body);

        // An "unregistered" answer must remove the server's entry and clear the stored ID to "".
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("unregistered", "app"));
        await(() -> server.registrations.isEmpty());
        assertEquals("", activity.getGCMRegistrationId());
    }

    @Test
    public void pushMessageShowsANotificationOnlyInTheBackground() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Event").putExtra("message", "Starts now").putExtra("ticker", "New event");
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // While the activity is resumed, a push message shows no notification.
        service.onMessage(service, message);
        assertEquals(0, notifications.size());

        // After the pause, the same message must yield one notification carrying the title,
        // message and ticker extras.
        controller.pause();
        service.onMessage(service, message);
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Event", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Starts now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New event", shown.tickerText.toString());

        manager.cancelAll();
        // With remote notifications turned off, even a message that arrives while paused shows
        // nothing.
        activity.setRemoteNotificationSetting(false);
        service.onMessage(service, message);
        assertEquals(0, notifications.size());
    }

    @Test
    public void bothOAuthClassesSignTheUrlWithHmacSha1() throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        query.put("utl", "1");
        query.put("social_id", "user 1~*");
        // Both paths, with and without the trailing slash, are checked. In both, the base URL is
        // the path without its query, and query values are signed decoded, so "user+1" becomes
        // "user 1".
        for (String path : new String[] {"/purchase/andutl", "/purchase/andutl/"}) {
            String url = "http://127.0.0.1:8080" + path + "?utl=1&social_id=user+1~*";
            // The two OAuth classes in different packages must produce headers that pass the same
            // check.
            assertSigned(jp.co.jalmevik.android.plugin.OAuth.oAuthorizationHeader(url), "http://127.0.0.1:8080" + path, query);
            assertSigned(jp.co.jalmevik.android.plugin.common.OAuth.oAuthorizationHeader(url), "http://127.0.0.1:8080" + path, query);
        }
    }

    @Test
    public void aPostSignsItsFormBodyToo() throws Exception {
        initPlugin();
        activity.getProductList();
        await(() -> server.authorizations.containsKey("/purchase/menu_list"));
        Map<String, String> body = new HashMap<String, String>();
        // market and social_id are the form fields expected in that post, and they must be part of
        // the signature base.
        body.put("market", "2");
        body.put("social_id", UserID.getRawUUID(activity));
        assertSigned(server.authorizations.get("/purchase/menu_list"), "http://" + server.host() + "/purchase/menu_list", body);
    }

    /** Checks an OAuth 1.0 header: its fields, and its HMAC-SHA1 signature over that URL and those parameters. */
    private static void assertSigned(String header, String baseUrl, Map<String, String> params) throws Exception {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher field = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (field.find()) {
            fields.put(field.group(1), URLDecoder.decode(field.group(2), "UTF-8"));
        }
        // The header must hold exactly these seven fields, in this alphabetical order, and no
        // others.
        assertEquals(Arrays.asList("oauth_consumer_key", "oauth_nonce", "oauth_signature",
                "oauth_signature_method", "oauth_timestamp", "oauth_token", "oauth_version"),
                Arrays.asList(fields.keySet().toArray()));

        // The TreeMap sorts parameters by name, which gives the order the base string needs; the
        // signature is taken out before the request parameters are added.
        Map<String, String> signed = new TreeMap<String, String>(fields);
        String signature = signed.remove("oauth_signature");
        signed.putAll(params);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            query.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        String base = "POST&" + encode(baseUrl) + "&" + encode(query.substring(1));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is AppValues' consumer secret and token secret joined with "&".
        mac.init(new SecretKeySpec((AppValues.CONSUMERSECRET + "&" + AppValues.TOKENSECRET).getBytes(),
                "HmacSHA1"));
        // The base string is the assertion message, so a failure shows exactly what was signed.
        assertEquals(base, Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes())), signature);
    }

    private void deliver(Intent gcmIntent) {
        // startCommand runs onStartCommand with the given intent, flags 0 and start ID 1, as for a
        // single delivery.
        Robolectric.buildService(GCMIntentService.class, gcmIntent).create().startCommand(0, 1);
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 signs. */
    private static String encode(String text) throws Exception {
        // URLEncoder does HTML form encoding, and the three replacements turn it into RFC 3986:
        // "user 1~*" becomes "user+1%7E*" and then "user%201~%2A".
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
