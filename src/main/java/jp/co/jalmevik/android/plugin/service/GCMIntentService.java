/*
 * Reports this device's push registration to the app server and turns incoming push messages into
 * status-bar notifications. The GCM base service calls onRegistered and onUnregistered, which each
 * post a signed form to a login endpoint with the device's raw UUID as social_id. It also calls
 * onMessage, which checks the foreground flag and a stored opt-out before passing the title,
 * ticker and message extras to RemoteNotification. Both posting methods hand the shared static
 * cookie store to their client, and failures are only logged.
 */
package jp.co.jalmevik.android.plugin.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URI;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.OAuth;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.usersetting.RemoteNotification;
import jp.co.jalmevik.android.unity.UserID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Static, so both requests in this process give their fresh DefaultHttpClient the same cookie
     * store; the client uses whatever this field holds when the request starts.
     */
    static CookieStore store;

    /**
     * Android creates the service through this no-argument constructor, and the fixed sender
     * string is handed to the GCM base class here.
     */
    public GCMIntentService() {
        super("786847031263");
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        String social_id = UserID.getRawUUID(context);

        ConnectivityManager connect = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // If getSystemService yields null, nothing is sent and nothing is logged; a null active
        // NetworkInfo means no default network, which is logged below instead.
        if (connect != null) {
            NetworkInfo info = connect.getActiveNetworkInfo();

            if (info != null) {
                try {
                    URI uri = new URI(AppValues.TOP_SSL_URL + "/login/registnotify");
                    // Built by plain concatenation, so the body reads
                    // social_id=abc&registration=xyz.
                    String params = "social_id=" + social_id + "&registration=" + registrationId;
                    HttpPost method = new HttpPost(uri);
                    DefaultHttpClient client = new DefaultHttpClient();

                    StringEntity entity = new StringEntity(params);
                    // Not chunked, so the body is sent with a Content-Length header.
                    entity.setChunked(false);
                    entity.setContentType("application/x-www-form-urlencoded");
                    method.setEntity(entity);
                    client.setCookieStore(store);
                    // Signed over the URI with the body appended as a query, e.g. TOP_SSL_URL +
                    // "/login/registnotify?social_id=abc&registration=xyz", so the signature
                    // covers both endpoint and parameters.
                    method.setHeader("Authorization",
                            OAuth.oAuthorizationHeader(uri + "?" + params));

                    HttpResponse httpRes = client.execute(method);

                    int statusCode = httpRes.getStatusLine().getStatusCode();
                    // Only 200 counts as success; any other status, including other 2xx codes, is
                    // logged as an error with its code.
                    if (statusCode == HttpStatus.SC_OK) {
                        LogUtil.d(this, "Get Wild DECADE RUN");
                    } else {
                        // それ以外
                        LogUtil.e(this, "Get Wild " + statusCode);
                    }
                    client.getConnectionManager().shutdown();
                    
                } catch (Exception e) {
                    LogUtil.e(this, "金曜日の " + e.getMessage());
                }
            }else{
                LogUtil.e(this, "TM Network Error");
            }
        }
    }

    @Override
    public void onUnregistered(Context context, String registrationId) {
        // Same flow as onRegistered, but to the unregister endpoint with social_id as the only
        // field; the registrationId argument is not sent and is signed over as
        // ".../login/unregistnotify?social_id=abc".
        String social_id = UserID.getRawUUID(context);

        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connect != null) {
           NetworkInfo info = connect.getActiveNetworkInfo();

           if (info != null) {
               try {
                   URI uri = new URI(AppValues.TOP_SSL_URL + "/login/unregistnotify");
                   String params = "social_id=" + social_id;
                   HttpPost method = new HttpPost(uri);
                   DefaultHttpClient client = new DefaultHttpClient();

                   StringEntity entity = new StringEntity(params);
                   entity.setChunked(false);
                   entity.setContentType("application/x-www-form-urlencoded");
                   method.setEntity(entity);
                   client.setCookieStore(store);
                   method.setHeader("Authorization",
                           OAuth.oAuthorizationHeader(uri + "?" + params));
                   
                   HttpResponse httpRes = client.execute(method);
                   
                   int statusCode = httpRes.getStatusLine().getStatusCode();
                   if (statusCode == HttpStatus.SC_OK) {
                       LogUtil.d(this, "Get Wild DECADE RUN");
                   } else {
                       // それ以外
                       LogUtil.e(this, "Get Wild " + statusCode);
                   }
                   client.getConnectionManager().shutdown();
                   
               } catch (Exception e) {
                   LogUtil.e(this, "金曜日の " + e.getMessage());
               }
           }else{
               LogUtil.e(this, "TM Network Error");
           }
       }
   }

    @Override
    public void onError(Context context, String errorId) {
        // Only logs the GCM error ID; no state changes here.
        LogUtil.e(this, "GCM ErrorCode : " + errorId);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        // While MainActivity reports itself in the foreground, pushes produce no notification.
        if ((intent == null) || MainActivity.mIsforeground) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(AppValues.PREFERENCES_KEY, Context.MODE_PRIVATE);
        // A missing "notification" key counts as enabled; only a stored false suppresses the
        // notification.
        boolean notificationEnabled = prefs.getBoolean("notification", true);

        if (!notificationEnabled) {
            return;
        }
        
        // 通知を送信する
        Bundle bundle = intent.getExtras();
        if(bundle!=null){
            // Each cast throws ClassCastException if the extra exists but is not a String; a
            // missing key gives null, which is passed on unchanged.
            String title    = (String)bundle.get("title");
            String ticker   = (String)bundle.get("ticker");
            String message  = (String)bundle.get("message");

            LogUtil.d(this,"Notification Start" );
            LogUtil.d(this,"ticker : " + ticker );
            LogUtil.d(this,"title : " + title );
            LogUtil.d(this,"message : " + message );

            // Always one event, no LED and no vibration; RemoteNotification posts under a fixed
            // ID, so each push replaces the previous one.
            RemoteNotification.sendNotification(context, MainActivity.class, title,
                    message, ticker, 1, false, false);

        } else {
            // Reached only when the intent has no extras at all; nothing is shown.
            LogUtil.e(this,"extra not found. so Tamari becomes very angry!!");
        }
    }
}
