/*
 * Holds process-wide settings as static fields that other classes read directly. The final fields
 * are fixed at build time: OAuth credentials, the GCM flag, sender id, preferences key and crypt
 * key. The non-final Strings (URLs, Twitter keys, package and app id, Unity object name and
 * callback method names) start as null, and nothing in this class assigns them. So readers such as
 * AppHandler, which passes UNITY_OBJECT_NAME and the login callback names to UnitySendMessage,
 * depend on other code setting them first.
 */
package jp.co.jalmevik.android.plugin;

public class AppValues {
	// 各メーカーで設定するよう

	// 共通
	public static final String CONSUMERKEY = "YOUR_CONSUMER_KEY";
	/**
	 * OAuth.oAuthorizationHeader reads these four credentials. The HMAC-SHA1 key is the encoded
	 * consumer secret, '&', then the encoded token secret.
	 */
	public static final String CONSUMERSECRET = "YOUR_CONSUMER_SECRET";
	public static final String TOKEN = "YOUR_OAUTH_TOKEN";
	public static final String TOKENSECRET = "YOUR_OAUTH_TOKEN_SECRET";
	//フラグ
	public static final boolean DO_GCM = true;
	
	/**
	 * Mutable and null until assigned at runtime; code that concatenates or sends these before
	 * then gets null.
	 */
	public static String DOMAIN = null;
	public static String REQUEST_URL = null;
	public static String INIT_URL = null;
	public static String TOP_URL = null;
	public static String TOP_SSL_URL = null;

	public static String TWITTER_CONSUMERKEY = null;
	public static String TWITTER_CONSUMERSECRET = null;

	// 共通
	public static String PACKAGE_NAME = null;
	public static String APP_ID = null;
	// Twitter
	public static final String TWITTER_CALLBACK = "http://127.0.0.1";

	// 共通
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	// 共通
	public static String UNITY_OBJECT_NAME = null;
	
	// googleplay
	public static String ALERT_LOW_MEMORY_CALLBACK = null;
	public static String UNITY_MEMORYALERT_OBJECT_NAME = null;

	// 共通
	public static String LOGIN_SUCCESS_CALLBACK = null;
	/**
	 * AppHandler sends every login failure to this method name, with a MessageManager code as the
	 * single argument.
	 */
	public static String LOGIN_ERROR_CALLBACK = null;
	public static String LOGININFO_SUCCESS_CALLBACK = null;
	public static String LOGININFO_ERROR_CALLBACK = null;

	// googleplay
	public static String PURCHASE_SUCCESS_CALLBACK = null;
	/**
	 * Each purchase, Twitter and LINE result has its own success and error method name, filled in
	 * the same way as the login ones.
	 */
	public static String PURCHASE_ERROR_CALLBACK = null;
	public static String PURCHASE_PRODUCTLIST_SUCCESS_CALLBACK = null;
	public static String PURCHASE_PRODUCTLIST_ERROR_CALLBACK = null;
	public static String PURCHASE_CONSUME_SUCCESS_CALLBACK = null;
	public static String PURCHASE_CONSUME_ERROR_CALLBACK = null;

	// Twitter
	public static String TWITTER_AUTH_SUCCESS_CALLBACK = null;
	public static String TWITTER_AUTH_ERROR_CALLBACK = null;
	public static String TWITTER_UPDATESTATUS_SUCCESS_CALLBACK = null;
	public static String TWITTER_UPDATESTATUS_ERROR_CALLBACK = null;
	public static String TWITTER_UPDATESTATUSWITHIMG_SUCCESS_CALLBACK = null;
	public static String TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK = null;

	// LINE
    public static String LINE_SENDMESSAGE_SUCCESS_CALLBACK = null;
    public static String LINE_SENDMEESAGE_ERROR_CALLBACK = null;

	// 共通
	public static final String PREFERENCES_KEY = "plugin";

	// クラス内定数
	public static final String CRYPTKEY = "YOUR_CRYPT_KEY";
}
