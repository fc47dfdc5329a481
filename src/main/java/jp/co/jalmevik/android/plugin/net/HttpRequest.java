/*
 * Sends OAuth-signed form POSTs with Apache HttpClient and copies the cookies they return into the
 * WebView CookieManager. The constructor builds a user agent from the app name and version. post
 * runs on the calling thread and returns the body, while postForLogin runs on an AsyncTask and
 * reports the outcome to the Handler as MSG_LOGIN_OK or MSG_LOGIN_NG. Both share the static
 * mCookieStore, so posts after a login send that login's cookies.
 */
package jp.co.jalmevik.android.plugin.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.MessageManager;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.common.OAuth;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Http通信用ユーティリティクラス
 *
 */
public class HttpRequest {

    /**
     * Static, so the most recently constructed instance sets it for all of them; only postForLogin
     * sends it.
     */
    private static String USER_AGENT;
    private Context mContext;
    private Handler mHandler;

    /**
     * Shared by every instance. It is replaced after each 200 from post, and after every
     * postForLogin whatever its status.
     */
    private static CookieStore mCookieStore;

    /**
     * httpクライアント
     *
     * @usage need to <uses-permission android:name="android.permission.INTERNET" /> in
     *        AndroidManifest.xml
     */
    public HttpRequest(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        // Falls back to "0" when the package lookup throws NameNotFoundException.
        String verName = "0";
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(AppValues.PACKAGE_NAME,
                            PackageManager.GET_META_DATA);
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Looks up the app_name string resource of the calling package by name, then forms
        // name/version (Linux; U; Android release).
        int strId =
                context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        USER_AGENT =
                context.getString(strId) + "/" + verName + " (Linux; U; Android "
                        + Build.VERSION.RELEASE + ")";
    }

    /**
     * post通信(同期)
     *
     * @param url リクエストURL
     * @param param 送信するパラメータ
     * @return String 文字列
     */
    public String post(String url, String param) {

        // Any failure, including a non-200 status, ends in the catch below, so callers get null
        // instead of an exception.
        try {
            HttpPost method = new HttpPost(url);
            DefaultHttpClient client = new DefaultHttpClient();
            CookieManager cookieManager = CookieManager.getInstance();

            StringEntity stringEntity = new StringEntity(param);
            // Not chunked, so the body is sent with a Content-Length.
            stringEntity.setChunked(false);
            stringEntity.setContentType("application/x-www-form-urlencoded");

            // paramsから取得したパラメータをstringEntityに格納
            // メソッドにpostを指定
            method.setEntity(stringEntity);

            // Reuses cookies from the last login or successful post, so the session travels with
            // this request.
            client.setCookieStore(mCookieStore);

            // OAuthヘッダ生成
            // The signature covers the URL's query parameters and the form body in param, which
            // is handed to OAuth as more query parameters.
            String oAuthHeader =
                    OAuth.oAuthorizationHeader(url + (url.indexOf('?') == -1 ? "?" : "&") + param);
            method.setHeader("Authorization", oAuthHeader);

            HttpResponse response = client.execute(method);
            // ステータスコードが200以外の場合はエラーとする
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LogUtil.d(this, "HttpStatus Not OK");
                // Releases the client's connections before the throw leaves through the catch
                // below.
                client.getConnectionManager().shutdown();
                throw new Exception("HttpStatus Not OK");
            }

            // The cookie store is kept only after a 200. Each cookie whose domain equals
            // AppValues.DOMAIN exactly is copied to the WebView.
            mCookieStore = client.getCookieStore();
            List<Cookie> cookies = mCookieStore.getCookies();
            for (Cookie cookie : cookies) {
                if (AppValues.DOMAIN.equals(cookie.getDomain())) {
                    // Cookieを今後も持続させるためCookieSyncManagerにセット。
                    cookieManager.setCookie(AppValues.DOMAIN, cookie.getName() + "="
                            + cookie.getValue());
                    // Syncs once per matching cookie, right after that cookie is set.
                    CookieSyncManager.getInstance().sync();
                }
            }
            // The entity is read before shutdown, because shutting down the connection manager
            // closes the stream the body comes from.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            client.getConnectionManager().shutdown();
            return body;

        } catch (Exception e) {
            LogUtil.d(this, "post Exception : " + e.toString());
        }
        return null;
    }

    /**
     * post通信(非同期) ログイン時のみに使用。
     *
     * @param url リクエストURL
     * @throws Exception
     */
    public void postForLogin(final String url) throws Exception {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread. The fields below carry the request, the client and the status between them.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            HttpPost method;
            DefaultHttpClient client;
            int status;

            // ==============================
            // メイン処理前のUI処理
            // ==============================
            @Override
            protected void onPreExecute() {
                LogUtil.d(this, "postForLogin onPreExecute");
                // Built on the UI thread, and only the URL's own query is signed because this
                // login POST has no body. If creating the header throws, the request is still sent
                // without Authorization.
                method = new HttpPost(url);
                client = new DefaultHttpClient();
                try {
                    // OAuthヘッダ生成
                    String oAuthHeader = OAuth.oAuthorizationHeader(url);
                    method.setHeader("Authorization", oAuthHeader);

                } catch (Exception e) {
                    LogUtil.d(this, "getForLogin onPreExecute  Exception: " + e.getMessage());
                }
            }

            // ==============================
            // メイン処理
            // ==============================
            @Override
            protected Void doInBackground(Void... params) {
                LogUtil.d(this, "getForLogin doInBackground");
                try {
                    client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
                    LogUtil.d(this, "get : USER_AGENT = " + USER_AGENT);
                    // If execute throws, status stays 0, and onPostExecute sends MSG_LOGIN_NG.
                    HttpResponse response = client.execute(method);
                    status = response.getStatusLine().getStatusCode();
                    LogUtil.d(this, "get : status = " + status);

                } catch (Exception e) {
                    LogUtil.d(this, "get doInBackground Exception : " + e.getMessage());
                }

                return null;
            }

            // =============================
            // UI処理
            // =============================
            @Override
            protected void onPostExecute(Void unused) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Adopts this client's cookie store for later post calls even when the login
                // failed.
                mCookieStore = client.getCookieStore();
                List<Cookie> cookies = mCookieStore.getCookies();
                String sessionId = "";

                LogUtil.d(this, "postForLogin onPostExecute : cookies list size is ... "
                        + mCookieStore.getCookies().size());
                for (Cookie cookie : cookies) {

                    // The domain match is a substring test in either direction, looser than in
                    // post. Each matching cookie is copied; sessionId stays "" without PHPSESSID.
                    if (cookie.getDomain().indexOf(AppValues.DOMAIN) != -1
                            || AppValues.DOMAIN.indexOf(cookie.getDomain()) != -1) {
                        LogUtil.d(this, "HttpRequest onPostExecute " + cookie.getName());
                        if (cookie.getName().equals("PHPSESSID")) {
                            sessionId = cookie.getValue();
                        }
                        // Cookieを今後も持続させるためCookieSyncManagerにセット。
                        cookieManager.setCookie(AppValues.DOMAIN, cookie.getName() + "="
                                + cookie.getValue());
                        CookieSyncManager.getInstance().sync();
                    }
                }
                // Shuts down on the UI thread once cookies are copied; the response body is never
                // read.
                client.getConnectionManager().shutdown();
                // MSG_LOGIN_OK carries the session id, possibly empty; MSG_LOGIN_NG carries nothing.
                if (status != HttpStatus.SC_OK) {
                    // 通信失敗
                    sendMessageToHandler(MessageManager.MSG_LOGIN_NG);
                } else {
                    // 通信成功 (セッションIDを添付)
                    sendMessageToHandler(MessageManager.MSG_LOGIN_OK, sessionId);
                }
            }
        };
        // 非同期処理を実行
        task.execute();
    }

    /**
     * Handlerにメッセージを送信
     *
     * @param what handlerで処理を振り分けるためのキー
     */
    private void sendMessageToHandler(int what) {
        LogUtil.d(this, "sendMessageToHandler start " + what);
        // The Handler gets the message on its own looper thread, where what selects the outcome.
        Message message = new Message();
        message.what = what;
        this.mHandler.sendMessage(message);

        LogUtil.d(this, "sendMessageToHandler end");
    }

    /**
     * Handlerにメッセージを送信
     *
     * @param what handlerで処理を振り分けるためのキー
     * @param obj メッセージに添付する文字列
     */
    private void sendMessageToHandler(int what, String obj) {
        LogUtil.d(this, "sendMessageToHandler start");
        Message message = new Message();
        message.what = what;
        // obj carries the session id string that goes with MSG_LOGIN_OK.
        message.obj = obj;
        this.mHandler.sendMessage(message);

        LogUtil.d(this, "sendMessageToHandler end");
    }
}
