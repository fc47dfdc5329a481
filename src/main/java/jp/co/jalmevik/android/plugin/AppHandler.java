/*
 * Turns messages posted to this Handler into UnitySendMessage calls, using the object and callback
 * names held in AppValues. The four failure codes all go to the login error callback, each with
 * its own code string from MessageManager. A login success first calls setGCM on the activity,
 * then passes msg.obj to the success callback. Other codes are ignored.
 */
package jp.co.jalmevik.android.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;

public final class AppHandler extends Handler {
	/**
	 * Set once from the constructor's Context; only the MSG_LOGIN_OK branch uses it.
	 */
	private MainActivity mActivity;

	public AppHandler(Context context) {
		init(context);
	}

	/**
	 * メッセージハンドリング
	 */
	@Override
	public void handleMessage(Message msg) {
		LogUtil.d(this, "AppHandler msg : " + msg.what);
		switch (msg.what) {
		// Every failure case calls the same Unity method, so Unity can tell the failures apart
		// only by the code string passed as the argument.
		case MessageManager.MSG_UUID_INIT_NG:
			UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
					AppValues.LOGIN_ERROR_CALLBACK,
					MessageManager.UNITY_MSG_UUID_INIT_NG);
			break;
		case MessageManager.MSG_UUID_REQ_NG:
			UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
					AppValues.LOGIN_ERROR_CALLBACK,
					MessageManager.UNITY_MSG_UUID_REQ_NG);
			break;
		case MessageManager.MSG_UUID_TIME_NG:
			UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
					AppValues.LOGIN_ERROR_CALLBACK,
					MessageManager.UNITY_MSG_TIMESTAMP_NG);
			break;
		case MessageManager.MSG_LOGIN_NG:
			UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
					AppValues.LOGIN_ERROR_CALLBACK,
					MessageManager.UNITY_MSG_LOGIN_NG);
			break;
		case MessageManager.MSG_LOGIN_OK:
			// setGCM runs before Unity hears of the success; msg.obj must be a String or null, or
			// the cast throws ClassCastException.
			mActivity.setGCM();
			UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
					AppValues.LOGIN_SUCCESS_CALLBACK, (String) msg.obj);
			break;
		default:
			break;
		}
	}

	/**
	 * 初期化処理
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// Throws ClassCastException unless the given Context is a MainActivity.
		mActivity = (MainActivity) context;
	}
}
