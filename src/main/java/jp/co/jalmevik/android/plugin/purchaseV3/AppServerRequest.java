/*
 * Sends three kinds of POST requests to the app server: fetching a purchase payload, applying a
 * purchase's effect, and loading the product list. Each request runs through
 * BillingAsyncTaskUtil.httpPostAsync with a listener. The listener parses the reply, stores the
 * outcome on the BillingAsyncResult and posts it to mHandler as one of MainIabHelper's MSG_*
 * codes. The social id is read at construction and read again before each request if it is still
 * empty. The product list combines server entries with Google Play SKU details when the inventory
 * query succeeds.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.json.JsonControler;
import jp.co.jalmevik.android.plugin.purchaseV3.BillingAsyncTaskUtil.BillingAsyncListener;
import jp.co.jalmevik.android.plugin.purchaseV3.BillingAsyncTaskUtil.BillingAsyncResult;
import jp.co.jalmevik.android.unity.UserID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * サーバーへのアクセスを担当
 */
public class AppServerRequest {
	// applyEffectToServer のレスポンスで、サーバー側の失敗を表す値
	private static final String RESULT_EXCEPTION = "exception";

	// サーバーから受け取った payload を記録しておく
	private static HashSet<String> sKnownPayloads = new HashSet<String>();
	
	// コンテキスト
	private MainActivity mContext;
	
	// ハンドラ
	private Handler mHandler;
	
	/**
	 * Raw UUID from UserID, sent as social_id in every request body.
	 */
	private String mSocialId;
	/**
	 * Supplies the mDebugLog flag that gates verbose logging, and the inventory query used by
	 * loadProductList.
	 */
	private IabHelper mIabHelper;
	
	// コンストラクタ
	public AppServerRequest(MainActivity context, IabHelper helper, MainIabHelper mainIabHelper) {
		mContext = context;
		mIabHelper = helper;
		mSocialId = UserID.getRawUUID(mContext);
	}
	
	// ハンドラを設定
	public void setHandler(Handler handler) {
		// The same handler is passed to every httpPostAsync task and receives every MSG_* result,
		// so it must be set before the first request.
		mHandler = handler;
	}
	
	/**
	 * サーバーからpayloadを取ってくる
	 */
	public void getPayloadFromServer() {
		if(TextUtils.isEmpty(mSocialId)){
			// 取得できていないときは取り直す
			mSocialId = UserID.getRawUUID(mContext);
		}
		
		LogUtil.d(this, "payload UID : "+ mSocialId);
		
		// UTLを取得
		BillingAsyncListener<BillingAsyncResult> listener = new BillingAsyncListener<BillingAsyncResult>() {
			// The reply must be a JSON object; if it cannot be parsed, MSG_PAYLOAD_NG is reported
			// and no payload is set.
			@Override
			public void onSuccess(BillingAsyncResult result) {
				JSONObject objResult = null;
				try {
					objResult = new JSONObject(result.getResponse());
				} catch (Exception e) {
					LogUtil.e(this, "error--can't change string to JSONObject:" + e.getMessage());
					sendMessageToHandler(MainIabHelper.MSG_PAYLOAD_NG, result);
					return;
				}
				
				// The payload stays empty unless Type is "typeSn", in which case Vals is used. For
				// example, {"Type":"typeSn","Vals":"abc"} yields "abc", while any other Type
				// yields "" and still reports MSG_PAYLOAD_OK.
				String payload = "";
				// 取得した payload を既知のものとして記録しておく
				String type = JsonControler.getString(objResult, "Type");
				if(type.equals("typeSn")){
					payload = JsonControler.getString(objResult, "Vals");
					if(!TextUtils.isEmpty(payload)){
						// The set is static, so payloads collected by every instance share it, and
						// a repeated payload is stored once.
						sKnownPayloads.add(payload);
					}else{
						payload = "";
					}
				}
				
				// A successful reply always carries a non-null payload, possibly empty, whereas
				// onFail sets null, so the handler can tell the two cases apart.
				result.setPayload(payload);
				
				// ハンドラに通知
				sendMessageToHandler(MainIabHelper.MSG_PAYLOAD_OK, result);
			}
			@Override
			public void onFail(BillingAsyncResult result) {
				// 失敗
				result.setPayload(null);
				sendMessageToHandler(MainIabHelper.MSG_PAYLOAD_NG, result);
			}
		};
		// The same /purchase/andutl endpoint handles both payload and effect requests, and the utl
		// field selects which: 1 here, 3 in applyEffectToServer.
		new BillingAsyncTaskUtil.httpPostAsync(mContext, mHandler, listener).execute(AppValues.TOP_SSL_URL+"/purchase/andutl", "social_id="+mSocialId+"&utl=1");
	}
	
	/**
	 * サーバー側で効果を適用
	 * @param purchase
	 */
	public void applyEffectToServer(Purchase purchase) {
		if(TextUtils.isEmpty(mSocialId)){
			mSocialId = UserID.getRawUUID(mContext);
		}
		
		// Returning here posts no handler message, so the caller receives neither OK nor NG for a
		// null purchase.
		if(purchase == null){
			LogUtil.e(this, "Purchase data is null");
			return;
		}
		
		if (mIabHelper.mDebugLog) {
			LogUtil.i(this, "originalJsondata: " + purchase.getOriginalJson());
		}
		
		// 署名、payload、購入データを URL エンコード
		String encode_signature = "";
		String encode_payload = "";
		String encode_json = "";
		try {
			// Encoding keeps '&' and '=' in the signed JSON and signature from splitting the form
			// body. URLEncoder.encode throws on a null argument, for example a null developer
			// payload, and that path also returns without a handler message.
			encode_signature = URLEncoder.encode(purchase.getSignature(), "UTF-8");
			encode_payload = URLEncoder.encode(purchase.getDeveloperPayload(), "UTF-8");
			encode_json = URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
		} catch (Exception e) {
			LogUtil.d(this, "applyEffectToServer encode error : " + e);
			return;
		}
		
		if (mIabHelper.mDebugLog) {
			LogUtil.e(this, "signature : " + purchase.getSignature());
			LogUtil.e(this, "social_id : " + mSocialId);
			LogUtil.e(this, "encode_signature : " + encode_signature);
			LogUtil.e(this, "payload : " + purchase.getDeveloperPayload());
		}
		
		// 送信
		BillingAsyncListener<BillingAsyncResult> listener = new BillingAsyncListener<BillingAsyncResult>() {
			// 送信後の処理
			@Override
			public void onSuccess(BillingAsyncResult result) {
				if (mIabHelper.mDebugLog) {
					LogUtil.d(this, "onSuccess result : " + result.getResponse());
				}

				JSONObject objResult = null;
				// Starts empty, so a reply whose Vals is empty produces an empty effect array.
				ArrayList<String> notifyIdList = new ArrayList<String>();
				JSONObject priceJson = null;	// 旧仕様に対応するため皆無となる場合がある
				JSONObject pointJson = null;	// 旧仕様に対応するため皆無となる場合がある
				String notifyIds = "";
				try {
					objResult = new JSONObject(result.getResponse());
					priceJson = JsonControler.getJSONObject(objResult, "Price");
					pointJson = JsonControler.getJSONObject(objResult, "Point");
				} catch (Exception e) {
					LogUtil.e(this, "error--can't change string to JSONObject:" + e.getMessage());
					sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_NG, result);
					LogUtil.e(this, "error--sent message:MSG_APPLYEFFECT_NG");
					return;
				}
				// Vals is either the failure marker or a comma- and line-separated list of
				// notification ids.
				notifyIds = JsonControler.getString(objResult, "Vals");

				// A successful HTTP reply whose Vals is "exception" still counts as a failed
				// effect (MSG_APPLYEFFECT_NG), so the caller cannot tell it apart from a network failure.
				if (RESULT_EXCEPTION.equals(notifyIds)) {
					// サーバ側で問題が起きたときは、effect でダメだったとみなす
					sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_NG, result);
					return;
				} else {
					// For example, "a,b\nc" becomes [a, b, c].
					notifyIdList = makeListFromString(notifyIds);
				}
				
				// コールバック
				result.setPriceJson(priceJson);
				result.setPointJson(pointJson);
				result.setEffectArray(notifyIdList.toArray(new String[notifyIdList.size()]));
				sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_OK, result);
			}
			@Override
			public void onFail(BillingAsyncResult result) {
				sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_NG, result);
			}
		};
		String url = AppValues.TOP_SSL_URL+"/purchase/andutl";
		
		// Fields are concatenated in a fixed order. Only the signed data, signature and payload
		// were encoded above.
		String postData = "social_id=" + mSocialId + "&utl=3&signed_data=" + encode_json + "&signature=" + encode_signature + "&payload=" + encode_payload;
		// Unlike the other requests, the purchase object is passed as a third execute argument.
		new BillingAsyncTaskUtil.httpPostAsync(mContext, mHandler, listener).execute(url, postData, purchase);
	}
	
	// 商品一覧リストを GooglePlay と サーバーから取得
	public void loadProductList() {
		if(TextUtils.isEmpty(mSocialId)){
			mSocialId = UserID.getRawUUID(mContext);
		}
		
		// 送信
		BillingAsyncListener<BillingAsyncResult> listener = new BillingAsyncListener<BillingAsyncResult>() {
			@Override
			public void onFail(BillingAsyncResult result) {
				sendMessageToHandler(MainIabHelper.MSG_PRODUCTLIST_NG, result);
			}

			@Override
			public void onSuccess(BillingAsyncResult result) {
				try {
					LogUtil.d(this, "loadProductList result = "+result.mResponse);
					
					// JSON の配列に入っている予定
					JSONArray productList = new JSONArray(result.getResponse());
					
					// 現地価格の表示形式
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					// 小数点以下2桁まで
					numberFormat.setGroupingUsed(true);
					numberFormat.setMaximumFractionDigits(2);
					
					// GP から、商品一覧を問い合わせ用リスト作成
					List<String> skuList = new ArrayList<String>();
					
					// The first pass collects every product_id so Google Play can be queried for
					// all SKUs in a single call before any entry is rewritten.
					for (int i = 0; i < productList.length(); i++) {
						JSONObject product = JsonControler.getJSONObject(productList, i);
						final String sku = JsonControler.getString(product, "product_id");
						skuList.add(sku);
					}

					Inventory inventory = null;
					try{
						// A failure is swallowed, leaving inventory null, which selects the fallback
						// branch below.
						inventory = mIabHelper.queryInventory(true, skuList);
					}catch(Exception e){}
					
					// The second pass edits each JSONObject in place inside productList, so the
					// later toString reflects every added field.
					for (int i = 0; i < productList.length(); i++) {
						JSONObject product = JsonControler.getJSONObject(productList, i);
						String identifier = JsonControler.getString(product, "product_id");
						// Identifier and Title copy product_id and title under the key names the
						// consumer reads. The original keys are kept.
						product.put("Identifier", identifier); // 置き換え
						product.put("Title", JsonControler.getString(product, "title")); // 置き換え
						product.put("price", JsonControler.getString(product, "price"));
						
						// This branch is chosen for the whole list at once: either every product
						// gets Play prices or every product gets server prices.
						if(inventory != null){
							SkuDetails details = inventory.getSkuDetails(identifier);
							// Any null details or unparseable price throws here, and the whole
							// list is reported as failed (MSG_PRODUCTLIST_NG). Formatting uses the default
							// locale, with grouping and at most two decimals. For example,
							// 1200.456 becomes "1,200.46" in an English locale.
							String localePrice = numberFormat.format(Double.parseDouble(details.getLocalePrice()));
							String localeCurrency = details.getLocaleCurrency();
							product.put("locale_price", localePrice);
							product.put("locale_currency", localeCurrency);
						}else{
							// 在庫情報が取れなかったときはサーバーの価格を使う
							product.put("locale_price", JsonControler.getString(product, "price"));
							product.put("locale_currency", "USD");
						}
					}
					
					// The result carries the rewritten array as a JSON string rather than as a
					// JSONArray.
					result.setProductListString(productList.toString());
					sendMessageToHandler(MainIabHelper.MSG_PRODUCTLIST_OK, result);
				} catch (Exception e) {
					LogUtil.e(this, "getProductList NG--- " + e.getMessage());
					sendMessageToHandler(MainIabHelper.MSG_PRODUCTLIST_NG, result);
				}
			}
		};
		
		String url = AppValues.TOP_URL+"/purchase/menu_list";
		String param = "market=2&social_id="+mSocialId;
		
		new BillingAsyncTaskUtil.httpPostAsync(mContext, mHandler, listener).execute(url, param);
	}
	
	/**
	 * 識別IDを,ごとに分解してリストとして返す
	 * @param string
	 * @return
	 */
	private ArrayList<String> makeListFromString(String string) {
		// Splits first by line, then by comma. StringTokenizer drops empty tokens, so "a,,b" gives
		// [a, b] and an empty string gives an empty list.
		ArrayList<String> notifyIdList = new ArrayList<String>();
		
		// パースしてArrayListへ
		BufferedReader br = new BufferedReader(new StringReader(string));
		String txt = "";
		try{
			while((txt = br.readLine()) != null){
				StringTokenizer st = new StringTokenizer(txt, ",");
				while(st.hasMoreTokens()){
					notifyIdList.add(st.nextToken());
				}
			}
		}catch(Exception e){
			// An exception only stops parsing, so the ids gathered before it are still returned.
			LogUtil.e(this, " Exception : " + e.getMessage());
		}
		return notifyIdList;
	}
	
	// MainIabHelper に 通知する
	private void sendMessageToHandler(int msgInt, BillingAsyncResult response) {
		// msgInt is one of MainIabHelper's MSG_* codes. setHandler must be called before any
		// request, or this throws NullPointerException.
		Message msg = new Message();
        msg.what = msgInt;
        msg.obj = response;
        //送信
        mHandler.sendMessage(msg);
	}
}
