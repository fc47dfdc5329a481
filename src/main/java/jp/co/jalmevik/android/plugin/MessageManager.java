package jp.co.jalmevik.android.plugin;

/**
 * MSG_* are Message.what codes switched on in AppHandler, so they must stay distinct. UNITY_MSG_*
 * are the strings sent to the login error callback. The two sets do not line up: MSG_UUID_TIME_NG
 * (5) is sent as "3".
 */
public class MessageManager {
	/** UUID初期化 OK  */
	public static final int MSG_UUID_INIT_OK = 1;
	/** UUID初期化 NG   */
	public static final int MSG_UUID_INIT_NG = 2; 
	/** UUID初回 OK  */
	public static final int MSG_UUID_REQ_OK = 3;
	/** UUID初回 NG   */
	public static final int MSG_UUID_REQ_NG = 4;
	/** TIME STAMP NG   */
	public static final int MSG_UUID_TIME_NG = 5;
	/** LOGIN OK  */
	public static final int MSG_LOGIN_OK = 6;
	/** LOGIN NG   */
	public static final int MSG_LOGIN_NG = 7;
	/** PURCHASE RESPONSE OK  */
	public static final int MSG_PURCHASE_RESPONSE_OK = 8;
	/** PURCHASE RESPONSE NG   */
	public static final int MSG_PURCHASE_RESPONSE_NG = 9;
	
	/** UNITY へのUUID初期化処理失敗   */
	public static final String UNITY_MSG_UUID_INIT_NG = "1";
	/** UNITY へのUUID取得失敗   */
	public static final String UNITY_MSG_UUID_REQ_NG = "2";
	/** UNITY へのTIME STAMP取得失敗　*/
	public static final String  UNITY_MSG_TIMESTAMP_NG = "3";
	/** UNITY へのログイン失敗　*/
	public static final String  UNITY_MSG_LOGIN_NG = "4";
	/** UNITY へのログイン情報取得失敗　*/
	public static final String  UNITY_MSG_LOGININFO_ERROR = "8";
}
