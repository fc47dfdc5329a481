/*
 * Hosts the Unity player and exposes public methods that Unity script calls to reach native
 * services: Twitter sign-in and posting, in-app billing, local and remote notification settings,
 * memory warnings and a login request. Most entry points hop onto the UI thread with runOnUiThread
 * and answer through UnityPlayer.UnitySendMessage, using object and callback names that earlier
 * init calls stored in static AppValues fields. So initPlugin, initPurchase, initTwitterPlugin and
 * initMemoryWarningPlugin must run before the features that read those names. initPlugin also
 * builds the HTTP, handler and billing helpers that later calls use.
 */
package jp.co.jalmevik.android.plugin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.facebook.unity.FB;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.jalmevik.android.plugin.AppHandler;
import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.common.MemoryBroadcastReceiver;
import jp.co.jalmevik.android.plugin.json.JsonControler;
import jp.co.jalmevik.android.plugin.net.HttpRequest;
import jp.co.jalmevik.android.plugin.purchaseV3.MainIabHelper;
import jp.co.jalmevik.android.plugin.usersetting.LocalNotificationManager;
import jp.co.jalmevik.android.plugin.usersetting.NotificationInfo;
import jp.co.jalmevik.android.plugin.view.DialogView;
import jp.co.jalmevik.android.unity.UserID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class MainActivity extends UnityPlayerNativeActivity {

	/**
	 * Set by onPause and cleared by onResume; it also decides whether onPause does its work.
	 */
	public static boolean mIsOnPause = false;
	/**
	 * True only between onResume and the next onPause.
	 */
	public static boolean mIsforeground = false;

	/**
	 * Created in createInstance, so it stays null until initPlugin has run.
	 */
	private HttpRequest    mHttpRequest;
	private AppHandler     mAppHandler;
	/**
	 * Null until initPlugin runs and null again after appDestroy; consumeProduct and
	 * onActivityResult check for that.
	 */
	private MainIabHelper  mMainIabHelper;

	//////////////////////////////////////////////////////////////////////////////////
	///// MemoryBroadcastReciever
	//////////////////////////////////////////////////////////////////////////////////
	private MemoryBroadcastReceiver mMemoryBroadcastReciever = new MemoryBroadcastReceiver();
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LogUtil.d(this, "onCreate");
		// onNewIntent makes the same call, so FB is always handed the most recent intent when the
		// activity is reused.
		FB.SetIntent(getIntent());
	}
	

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent( intent );
		LogUtil.d(this, "onNewIntent");
		
		FB.SetIntent(intent);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.d(this, "onStart");
	}

	@Override
	public void onResume(){
		// The flags change before super.onResume, so anything triggered during the resume already
		// sees the activity as in the foreground.
		mIsforeground = true;
		mIsOnPause = false;
		super.onResume();
		LogUtil.d(this, "onResume");
	}
	
	@Override
	public void onPause(){
		mIsforeground = false;
		// The log and super.onPause run only on the first onPause after each onResume; a repeated
		// onPause without a resume in between only clears mIsforeground.
		if(!mIsOnPause){
			mIsOnPause = true;
			LogUtil.d(this, "onPause");
			super.onPause();
		}

	}

	@Override
	public void onStop(){
		LogUtil.d(this, "onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		LogUtil.d(this, "onDestroy");
		// appDestroy runs after super.onDestroy; it disposes the billing helper and unregisters
		// the storage receiver.
		appDestroy();
	}

    @Override
    public void onTrimMemory(int level) {
    	// Only TRIM_MEMORY_MODERATE is forwarded to Unity; every level still reaches super. The
    	// object and callback names come from initMemoryWarningPlugin.
    	if(level == TRIM_MEMORY_MODERATE){
    		UnityPlayer.UnitySendMessage(AppValues.UNITY_MEMORYALERT_OBJECT_NAME , AppValues.ALERT_LOW_MEMORY_CALLBACK, "Android Low Memory!!");
    	}
        super.onTrimMemory(level);
    }
    
	//////////////////////////////////////////////////////////////////////////////////
	//////// 
	//////// Restart
	//////// 
	////////////////////////////////////////////////////////////////////////////////
	
	public void restartApp(){
		// The launch intent is sent before the process is killed, so the system starts the app
		// again in a fresh process and all static state here starts over.
		Intent prevIntent =getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(prevIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	////////
	//////// Twitter
	////////
	//////////////////////////////////////////////////////////////////////////////////

	private static String     mOAuthUrl;
	/**
	 * Shared by the auth flow and the posting methods; it is replaced on every auth attempt, and
	 * while null the posting methods report "Twitter not authorized".
	 */
	private static Twitter    mTwitter;
	/**
	 * Request token from the latest auth attempt; its authorization URL is what the WebView loads.
	 */
	private        RequestToken mReqToken = null;
	
	/**
	 * Only stores the callback names and consumer key and secret; askTwitterOAuthWebView reads the
	 * key and secret, so this must run before twitterAuth. Both post to the UI thread, so calling
	 * them in that order from one thread keeps that order.
	 */
	public void initTwitterPlugin(final String authsuccesscallback, final String autherrorcallback, final String updatestatussuccesscallback, final String updatestatuserrorcallback, final String updatestatuswithimgsuccesscallback, final String updatestatuswithimgerrorcallback, final String twitterconsumerkey, final String twitterconsumerscret){
		this.runOnUiThread(new Runnable() {
			public void run() {
				AppValues.TWITTER_AUTH_SUCCESS_CALLBACK = authsuccesscallback;
				AppValues.TWITTER_AUTH_ERROR_CALLBACK   = autherrorcallback;
				AppValues.TWITTER_UPDATESTATUS_SUCCESS_CALLBACK = updatestatussuccesscallback;
				AppValues.TWITTER_UPDATESTATUS_ERROR_CALLBACK   = updatestatuserrorcallback;
				AppValues.TWITTER_UPDATESTATUSWITHIMG_SUCCESS_CALLBACK = updatestatuswithimgsuccesscallback;
				AppValues.TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK = updatestatuswithimgerrorcallback;
				AppValues.TWITTER_CONSUMERKEY    = twitterconsumerkey;
				AppValues.TWITTER_CONSUMERSECRET = twitterconsumerscret;
			}
		});
	}
	
	/**
	 * The whole flow runs on the UI thread because it creates and attaches a WebView.
	 */
	public void twitterAuth(){
		this.runOnUiThread(new Runnable() {
			public void run() {
				askTwitterOAuthWebView();
			}
		});
	}

	private void askTwitterOAuthWebView(){
		// A new Twitter instance each time, so any access token from an earlier sign-in is
		// dropped.
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(AppValues.TWITTER_CONSUMERKEY, AppValues.TWITTER_CONSUMERSECRET);
		try {
			// Tiwtterのリクエストトークンを取得(ここで、ブラウザ起動用URLを用意する)
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// The thread policy is lifted because the request-token call below makes a network
			// request on the UI thread, which StrictMode can otherwise reject.
			StrictMode.setThreadPolicy(policy);
			// AppValues.TWITTER_CALLBACK is also the URL prefix the WebView client watches for to
			// finish the flow.
			mReqToken = mTwitter.getOAuthRequestToken(AppValues.TWITTER_CALLBACK);
		} catch (TwitterException ex) {
        	// On failure Unity gets the exception text and no WebView is added.
        	UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_AUTH_ERROR_CALLBACK, ex.toString());
        	return;
		}
		callTwitterOAuth(mReqToken.getAuthorizationURL());
	}

	/**
	 * Lays a full-screen WebView over the Unity view; the client below removes it when the
	 * callback page finishes loading or when a page outside the sign-in flow starts.
	 */
	private void callTwitterOAuth(String url)
	{
		// WebView生成
		WebView webView = new WebView(this);
		// Activityにレイアウトをセット
		addContentView(webView, new FrameLayout.LayoutParams(
			     FrameLayout.LayoutParams.MATCH_PARENT,
			     FrameLayout.LayoutParams.MATCH_PARENT));
		// Twitterの承認用URLをMainActivityからキャッシュ
		mOAuthUrl = url.split("\\?")[0];
		// WebViewにLister登録
		webView.setWebViewClient(new WebViewClient() {
			// Pages under the authorization URL without its query, or under the callback URL, stay
			// in the WebView. Example: for "base?oauth_token=t", mOAuthUrl is "base", so "base?…"
			// loads here. Any other URL opens in an external viewer, the WebView is removed and
			// Unity gets the auth error callback.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				if (!url.startsWith(mOAuthUrl) && !url.startsWith(AppValues.TWITTER_CALLBACK)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					view.setVisibility(View.GONE);
					((ViewGroup) findViewById(android.R.id.content)).removeView(view);
		        	UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_AUTH_ERROR_CALLBACK, "auth failed"); 
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url){

				// Fires when the callback page finishes loading; the verifier is read from its
				// query and exchanged for an access token.
				if (url != null && url.startsWith(AppValues.TWITTER_CALLBACK)){
					try{
						AccessToken at;
						// Example: "callback?oauth_token=a&oauth_verifier=b" splits into
						// ["oauth_token=a", "oauth_verifier=b"], giving "b". Only the first two
						// parameters are checked; a URL without a query or with a single parameter
						// throws here and ends in the error callback.
						String[] urlParameters = url.split("\\?")[1].split("&");
						String oauthVerifier = "";
						if (urlParameters[0].startsWith("oauth_verifier")){
							oauthVerifier = urlParameters[0].split("=")[1];
						}
						else if (urlParameters[1].startsWith("oauth_verifier")){
							oauthVerifier = urlParameters[1].split("=")[1];
						}
						at = mTwitter.getOAuthAccessToken(oauthVerifier);
						// Storing the token on the shared mTwitter is what lets
						// twitterUpdateStatus and twitterUpdateStatusWithImage post afterwards.
						mTwitter.setOAuthAccessToken(at);
			        	UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_AUTH_SUCCESS_CALLBACK, "auth success"); 
					}catch(Exception ex){
			        	UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_AUTH_ERROR_CALLBACK, ex.toString()); 
					}
					// The WebView is removed whether the token exchange succeeded or failed.
					view.setVisibility(View.GONE);
					((ViewGroup) findViewById(android.R.id.content)).removeView(view);
				}
			}
		});
		webView.loadUrl(url);
	}

	/**
	 * Posts plain text on the UI thread; a null mTwitter or message gives the error callback, and
	 * on success the success callback receives the posted message.
	 */
	public void twitterUpdateStatus(final String message){
		this.runOnUiThread(new Runnable() {
			public void run() {
				if(mTwitter == null || message == null){
					UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_UPDATESTATUS_ERROR_CALLBACK, "Twitter not authorized");		
				}else{
					try {
						StatusUpdate st = new StatusUpdate(message);
						mTwitter.updateStatus(st);
						UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_UPDATESTATUS_SUCCESS_CALLBACK, message);		
					}catch(Exception e){
				        e.printStackTrace();
						UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_UPDATESTATUS_ERROR_CALLBACK, e.toString());		
					}
				}
			}
		});
	}

	/**
	 * Writes the image bytes to a private file, attaches it to the status, posts, then deletes the
	 * file. A null mTwitter, message or image gives the error callback.
	 */
	public void twitterUpdateStatusWithImage(final String message, final byte[] image){
		this.runOnUiThread(new Runnable() {
			public void run() {
				if(mTwitter == null || message == null || image == null){
					UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK, "Twitter not authorized");		
				}else{
					try {
						StatusUpdate st = new StatusUpdate(message);
	
						String finename = "twitter_screenshot.png";
						File file = new File(getFilesDir(), finename);
						// Deleting and recreating the file ensures it holds only this image;
						// openFileOutput with the same name writes to that same file in
						// getFilesDir.
						if(file.exists()) file.delete();
						file.createNewFile();
						// A failed write is only printed; the post still goes ahead with whatever
						// the file holds.
						try {
							FileOutputStream fileOuputStream = openFileOutput(finename, Context.MODE_PRIVATE);
							fileOuputStream.write(image);
							fileOuputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						st.setMedia(file);
						
						mTwitter.updateStatus(st);
						// The file is deleted only after a successful post; if updateStatus
						// throws, the catch below runs and the file stays.
						file.delete();

						UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_UPDATESTATUSWITHIMG_SUCCESS_CALLBACK, message);		
					}catch(Exception e){
				        e.printStackTrace();
						UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK, e.toString());		
					}
				}
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////
	//////// 
	//////// MemoryWarning
	//////// 
	////////////////////////////////////////////////////////////////////////////////

	public void registerBroadcastReceiver(){
		// The receiver gets the storage-low, storage-ok and media-mounted broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		// Registered on the application context, so appDestroy must unregister from that same
		// context.
		getApplicationContext().registerReceiver(mMemoryBroadcastReciever, filter);
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//////// 
	//////// Plugin init
	//////// 
	////////////////////////////////////////////////////////////////////////////////
    
	public void initPlugin(final boolean isdebug, final String appId, final String host, final String package_name, final String gamename, final String loginSuccess, final String loginError) {
		// initSetting must come first: createInstance builds its login URL from the
		// AppValues.TOP_SSL_URL it sets.
		this.runOnUiThread(new Runnable() {
			public void run() {
				initSetting(isdebug, appId, host, package_name, gamename, loginSuccess, loginError);
				createInstance();
			}
		});
	}

	/**
	 * The names stored here are the callbacks getProductList and consumeProduct report to.
	 */
	public void initPurchase(final String purchaseProductListSuccess, final String purchaseProductListError, final String purchaseSuccess, final String purchaseError, final String purchaseConsumeSuccess , final String purchaseConsumeError) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				initPurchaseSetting(purchaseProductListSuccess, purchaseProductListError, purchaseSuccess, purchaseError, purchaseConsumeSuccess, purchaseConsumeError);
			}
		});
	}
	
	/**
	 * Stores the memory-alert names that onTrimMemory uses, then starts listening for storage
	 * broadcasts.
	 */
	public void initMemoryWarningPlugin(final String gamename, final String alertMemoryWarningCallback) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				initMemoryWarningSetting(gamename, alertMemoryWarningCallback);
				registerBroadcastReceiver();
			}
		});
	}
		
	/**
	 * Returns the modification time of the classes.dex entry inside the installed package file,
	 * formatted with the default date-time format. Unlike most entry points it runs on the
	 * caller's thread. Any failure, including a missing entry, returns "".
	 */
	public String getBuildTime() {
		String    time = "";
		try {
			ApplicationInfo ai  = getPackageManager().getApplicationInfo(this.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			time= SimpleDateFormat.getInstance().format(new Date(ze.getTime()));
			zf.close();
		} catch (Exception e) {
			time = "";
		}
		return time;
	}
	
    //////////////////////////////////////////////////////////////////////////////////
	//////// 
	//////// Google inApp purchase
	//////// 
	////////////////////////////////////////////////////////////////////////////////
    
    public void getProductList(){
		// Any exception, including a null mMainIabHelper before initPlugin, goes to the
		// product-list error callback.
		this.runOnUiThread(new Runnable() {
			public void run() {
		        try {
					mMainIabHelper.loadProductList();
				} catch (Exception ex) {
					UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME , AppValues.PURCHASE_PRODUCTLIST_ERROR_CALLBACK, ex.toString());
				}
			}
		});
    }
    
	/**
	 * The flags are set before the flow starts so the helper treats this as a purchase with a
	 * dialog. Failures show an error dialog instead of sending a Unity callback.
	 */
	public void googlePurchase(final String productid){
		this.runOnUiThread(new Runnable() {
			public void run() {
		        try {
		        	mMainIabHelper.setIsConsumeRequest(false);
		        	mMainIabHelper.setIsShowDialog(true);
		        	mMainIabHelper.mainLaunchPurchaseFlow(productid);
				} catch (Exception ex) {
		        	LogUtil.e(this, ex.toString());
		        	DialogView.getInstance(getApplicationContext()).showPurchaseExceptionErrorDialog();
				}
			}
		});
	}

	/**
	 * Rather than consuming directly, this marks the request as a silent consume and queries the
	 * inventory; the helper does the consume once the query returns.
	 */
	public void consumeProduct(){
		this.runOnUiThread(new Runnable() {
			public void run() {
		        try {
		       		if(mMainIabHelper != null){
		        		mMainIabHelper.setIsConsumeRequest(true);
						mMainIabHelper.setIsShowDialog(false);
		        		//consume指定がある場合は最新のinventoryをクエリで探しに行き、consumeを作動させます。
			       		mMainIabHelper.mainQueryInventoryAsync();		        		
		        	}else{
		       			UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME, AppValues.PURCHASE_CONSUME_ERROR_CALLBACK, "not cached");
		        	}
				} catch (Exception ex) {
		        	LogUtil.e(this, ex.toString());
					UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME, AppValues.PURCHASE_CONSUME_ERROR_CALLBACK, ex.toString());
				}
			}
		});
	}
	    
    /**
     * The billing helper gets the first chance at every result; super handles it when the helper
     * is absent or declines it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(mMainIabHelper == null){
    		super.onActivityResult(requestCode, resultCode, data);
    	}else{
    		// Pass on the activity result to the helper for handling
    		if (!mMainIabHelper.handleActivityResult(requestCode, resultCode, data)) {    		
    			super.onActivityResult(requestCode, resultCode, data);
    		} else {
    			LogUtil.d(this, "onActivityResult handled by billing IABHELper");
    		}
    	}
    }
   
    
	//////////////////////////////////////////////////////////////////////////////////
	////////
	//////// GCM
	////////
	//////////////////////////////////////////////////////////////////////////////////

	public void setGCM(){
		// Registers only when no registration id is stored, an empty id meaning not yet
		// registered. Any failure, including device or manifest checks, is only logged.
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			if (GCMRegistrar.getRegistrationId(this).equals("")) {
			    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
		} catch(Exception e){
			LogUtil.e(this, "setGCM Exception : " + e);
		}
	}
	
	/**
	 * Returns the id GCMRegistrar has stored, or an empty string before registration completes.
	 */
	public String getGCMRegistrationId(){
		return GCMRegistrar.getRegistrationId(this);
	}
    
	//////////////////////////////////////////////////////////////////////////////////
	////////
	//////// Notification
	////////
	//////////////////////////////////////////////////////////////////////////////////

	public ArrayList<NotificationInfo> mNotificationList;

	/**
	 * Runs on the UI thread like the other notification calls, so it stays ordered with
	 * setLocalNotification.
	 */
	public void removeLocalNotification(final String notificationid){
		this.runOnUiThread(new Runnable() {
			public void run() {
				LocalNotificationManager.removeNotification(notificationid);
			}
		});

	}

	/**
	 * Expects a JSON object whose "notifications" array holds one entry per notification; each is
	 * parsed with NotificationInfo.parse and the list replaces the scheduled set. Malformed JSON
	 * is only printed and leaves the current schedule as it was.
	 */
	public void setLocalNotification(final String notificationInfo){
		this.runOnUiThread(new Runnable() {

			public void run() {
				try{
					JSONArray jo = JsonControler.getJSONArray(new JSONObject(notificationInfo), "notifications");
					int length = jo.length();
					mNotificationList = new ArrayList<NotificationInfo>();
					
					for(int i = 0; i < length; i ++){
						mNotificationList.add(NotificationInfo.parse(JsonControler.getJSONObject(jo, i)));
				    }
					
					setLocalNotification(mNotificationList);
					
				}catch(JSONException e){
					e.printStackTrace();
				}				
			}
		});
	}
	

	/**
	 * An empty list leaves existing notifications untouched; otherwise all are removed first so
	 * the schedule matches the list exactly.
	 */
	private void setLocalNotification(final ArrayList<NotificationInfo> notificationInfo){
		if(!notificationInfo.isEmpty()){
			LocalNotificationManager.removeAllNotification();
			
			for(int i = 0; i < notificationInfo.size(); i++){
				LocalNotificationManager.setNotification(notificationInfo.get(i));
			}
			
		}
	}
	
	/**
	 * Stored as the boolean "notification" in the AppValues.PREFERENCES_KEY preferences; commit
	 * writes synchronously before returning.
	 */
	public void setRemoteNotificationSetting(final boolean remotenotificationsetting){
        SharedPreferences pref = getSharedPreferences(
                AppValues.PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("notification", remotenotificationsetting);
        editor.commit();
		
	}

	//////////////////////////////////////////////////////////////////////////////////
	////////
	//////// private methods
	////////
	//////////////////////////////////////////////////////////////////////////////////

	private void appDestroy() {
		// Clearing the field as well as disposing makes onActivityResult fall back to super and
		// consumeProduct report "not cached".
		if (mMainIabHelper != null) mMainIabHelper.dispose();
		mMainIabHelper = null;
		try {
			getApplicationContext().unregisterReceiver(mMemoryBroadcastReciever);
		} catch (IllegalArgumentException e) {
			// initMemoryWarningPlugin で登録されていない
		}
	}

	private void initSetting(boolean isdebug, String appId, String host, String package_name, String gamename, String loginSuccess, String loginError){
    	// isdebug chooses between the test and production init and UUID endpoints.
    	if(isdebug){
    		//Debugモード
    		//テスト環境用のInit,UUIDURL設定
    		AppValues.INIT_URL               = "http://api-test.example/init";
    		AppValues.REQUEST_URL            = "http://api-test.example/uuid";
    	}else{
    		//本番
    		//本番動作用のInit,UUIDURL設定
    		AppValues.INIT_URL               = "https://api.example/init";
    		AppValues.REQUEST_URL            = "https://api.example/uuid";
    	}
    	AppValues.APP_ID                 = appId;                           //id

    	AppValues.DOMAIN                 = host;
    	String targetUrl = host;
    	if (host.indexOf("://") == -1) {
    		targetUrl = "http://"+host;
    	}
    	AppValues.TOP_URL                = targetUrl;
    	// Both top URLs get the same value, so the login request uses whatever scheme the host
    	// ended up with.
    	AppValues.TOP_SSL_URL            = targetUrl;

    	AppValues.PACKAGE_NAME           = getPackageName();
    	
    	// The Unity object named here receives the general callbacks, including the Twitter and
    	// purchase ones.
    	AppValues.UNITY_OBJECT_NAME      = gamename;
    	AppValues.LOGIN_SUCCESS_CALLBACK = loginSuccess;
    	AppValues.LOGIN_ERROR_CALLBACK   = loginError;
	}
	
	private void initPurchaseSetting(String purchaseProductListSuccess, String purchaseProductListError, String purchaseSuccess, String purchaseError, String purchaseConsumeSuccess, String purchaseConsumeError){
		AppValues.PURCHASE_PRODUCTLIST_SUCCESS_CALLBACK = purchaseProductListSuccess;
		AppValues.PURCHASE_PRODUCTLIST_ERROR_CALLBACK   = purchaseProductListError;
    	AppValues.PURCHASE_SUCCESS_CALLBACK             = purchaseSuccess;
    	AppValues.PURCHASE_ERROR_CALLBACK               = purchaseError;
    	AppValues.PURCHASE_CONSUME_SUCCESS_CALLBACK     = purchaseConsumeSuccess;
    	AppValues.PURCHASE_CONSUME_ERROR_CALLBACK       = purchaseConsumeError;
	}
	
	private void initMemoryWarningSetting(String gamename, String alertMemoryWarningCallback){
    	AppValues.UNITY_MEMORYALERT_OBJECT_NAME = gamename;
    	AppValues.ALERT_LOW_MEMORY_CALLBACK     = alertMemoryWarningCallback;
	}
    
	private void createInstance(){
		// The handler is built first because HttpRequest and LocalNotificationManager both take
		// it.
		mAppHandler      = new AppHandler(this);    	
		mHttpRequest     = new HttpRequest(this, mAppHandler);
		CookieSyncManager.createInstance(this);
		//通知セットアップ
		LocalNotificationManager.init(this, mAppHandler);
		// A new billing helper is made and set up only when none exists or the current one reports
		// billing unsupported; a repeated initPlugin keeps a working helper.
		if(mMainIabHelper == null || mMainIabHelper.isBillingServiceSupported() == false){
			mMainIabHelper = new MainIabHelper(this);  
			mMainIabHelper.setIsShowDialog(false);
			mMainIabHelper.mainStartSetup();
		}
		try {
			mHttpRequest.postForLogin(AppValues.TOP_SSL_URL + "/login?social_id=" + UserID.getRawUUID(this));
		} catch (Exception e) {
			LogUtil.e(this, "postForLogin Exception : " + e);
		}
	}
}
