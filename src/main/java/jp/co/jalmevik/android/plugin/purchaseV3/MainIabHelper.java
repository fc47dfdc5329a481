/*
 * Bridges Google Play in-app billing and the app's own server, reporting every outcome to a Unity
 * object through UnityPlayer.UnitySendMessage. A purchase runs in stages: fetch a payload from the
 * server, launch the Play purchase flow with it, apply the effect on the server, then consume the
 * item and report price and point values. Server replies arrive as messages on mHandler, while
 * Play results arrive through the inner listener classes, so control alternates between them.
 * Setup must come first, since it sets the billing-supported flag and loads mInventory, which
 * later steps read. mProductIdMap ties each payload to the product it was requested for, and every
 * later stage checks a purchase's SKU against it.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.json.JsonControler;
import jp.co.jalmevik.android.plugin.purchaseV3.BillingAsyncTaskUtil.BillingAsyncResult;
import jp.co.jalmevik.android.plugin.view.DialogView;

import org.json.JSONObject;

public class MainIabHelper {

    private AppServerRequest mAppServerRequest;
    private Context mContext;
    /**
     * Set only by the setup listener; stays false until setup succeeds, so purchases are refused
     * before then.
     */
    private boolean mBillingServiceSupported;
    /**
     * Product of the purchase in progress; read later, when the server's payload arrives, to
     * launch the flow.
     */
    private String mProductId;
    /**
     * Payload to product id; a purchase is only carried forward when its SKU equals the id stored
     * for its developer payload.
     */
    private HashMap<String, String> mProductIdMap = new HashMap<String, String>();

    public IabHelper mIabHelper;
    /**
     * Product id to price and to points, filled from the server's reply after an effect is applied
     * and read when a consume succeeds.
     */
    private HashMap<String, String> mPriceMap = new HashMap<String, String>();
    private HashMap<String, String> mPointMap = new HashMap<String, String>();
    /**
     * Null until the first successful inventory query; the owned-item paths depend on it.
     */
    private Inventory mInventory;
    private MainIabHelper mMainIabHelper;
    /**
     * Chooses the consume-success callback with the short result instead of the purchase-success
     * callback with order data.
     */
    private boolean mIsConsumeRequest = false;
    /**
     * Message codes the handler dispatches on, in OK and NG pairs for payload, effect application
     * and product list.
     */
    public static final int  MSG_PAYLOAD_OK = 1;
    public static final int  MSG_PAYLOAD_NG = 2;
    public static final int  MSG_APPLYEFFECT_OK = 3;
    public static final int  MSG_APPLYEFFECT_NG = 4;
    public static final int  MSG_PRODUCTLIST_OK = 5;
    public static final int  MSG_PRODUCTLIST_NG = 6;

    /**
     * The context must be a MainActivity, because it is cast here and again when the purchase flow
     * launches. mHandler is a field initializer, so it already exists when it is passed to the
     * server request object.
     */
    public MainIabHelper(Context context) {
        this.mContext = context;
        mIabHelper = new IabHelper(context);

        mAppServerRequest = new AppServerRequest((MainActivity) mContext,
                mIabHelper, this);
        mAppServerRequest.setHandler(mHandler);
        mMainIabHelper = this;
    }

    /**
     * Must run before any purchase; on success it chains into the inventory query.
     */
    public void mainStartSetup() {
        mIabHelper.startSetup(new OnIabSetupFinishedListener());
    }

    /**
     * Does not start Play billing directly; it asks the server for a payload, and the purchase
     * continues in continueGooglePurchase once MSG_PAYLOAD_OK arrives.
     */
    public void mainLaunchPurchaseFlow(String productIdString) {
        if(!isBillingServiceSupported()){
            DialogView.getInstance(mContext).showBillingSupportedDialog();
        } else {
            // A null or empty id falls back to the fixed test product.
            if (TextUtils.isEmpty(productIdString))
                productIdString = "android.test.purchased";
            LogUtil.d(this, "+++++start main purchase; productID="
                    + productIdString);
            mProductId = productIdString;
            mAppServerRequest.getPayloadFromServer();

        }
    }

    public void mainQueryInventoryAsync() {
        LogUtil.d(this, "Start queryInventoryAsync");
        mIabHelper.queryInventoryAsync(new QueryInventoryFinishedListener());
    }

    /**
     * Example: payload "p1" mapped to "gem_100", and a purchase with SKU "gem_100" and payload
     * "p1" matches and goes to the server. Any other SKU, or a payload with no mapping, is
     * silently dropped.
     */
    public void continueApplyEffectToServer(Purchase purchase) {
        LogUtil.d(this, "Purchase successful.");
        String productId = mProductIdMap.get(purchase.getDeveloperPayload());
        LogUtil.d(this, "+++ProductID:" + productId + "++++purchase.getSku:"
                + purchase.getSku());
        if (purchase.getSku().equals(
                productId)) {
            // Recorded in the cached inventory so that checkHasCache reports it until consumption
            // removes it.
            mInventory.addPurchase(purchase);
            mAppServerRequest.applyEffectToServer(purchase);
        }
    }

    /**
     * The result arrives in OnConsumeFinishedListener, which reports to Unity.
     */
    public void mainConsumeAsync(Purchase purchase){
        mIabHelper.consumeAsync(purchase, new OnConsumeFinishedListener());
    }

    /**
     * Resumes purchases left owned and unconsumed. It requires mInventory to be loaded. Each owned
     * purchase's payload is mapped to its own SKU first, so the SKU check in
     * continueApplyEffectToServer always passes for them.
     */
    public void processOwnedItems() {
        // Emptiness is tested on the "inapp" owned list, while the loop walks the list returned by
        // the no-argument call.
        if (!mInventory.getAllOwnedSkus("inapp").isEmpty()) {
            int ownedSkusSize = mInventory.getAllOwnedSkus().size();
            LogUtil.d(this, "++++inventory has skus size:" + ownedSkusSize);
            for (int s = 0; s < ownedSkusSize; s++) {
                String sku = mInventory.getAllOwnedSkus().get(s);
                Purchase purchase = mInventory.getPurchase(sku);
                // keep the payload -> sku mapping

                mProductIdMap.put(purchase.getDeveloperPayload(), sku);
                continueApplyEffectToServer(purchase);
            }
        } else {
            LogUtil.e(this, "++++inventory is empty");
            UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
                    AppValues.PURCHASE_CONSUME_ERROR_CALLBACK,
                    "inventory is empty");
        }
    }

    /**
     * True only when an inventory has been loaded and still holds owned in-app SKUs.
     */
    public boolean checkHasCache(){
        boolean checkRet;
        if(mInventory == null){
            checkRet = false;
        }else if(!mInventory.getAllOwnedSkus("inapp").isEmpty()){
            checkRet = true;
        }else{
            checkRet = false;
        }

        return checkRet;
    }

    public boolean isBillingServiceSupported(){
        return this.mBillingServiceSupported;
    }

    /**
     * Forwards activity results to IabHelper so that the purchase flow launched with request code
     * 10001 can finish; returns what IabHelper reports.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
            Intent data) {
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaves mIabHelper null, so no method that uses it may be called afterwards.
     */
    public void dispose() {
        mIabHelper.dispose();
        mIabHelper = null;
    }

    public void enableDebugLogging(boolean enable) {
        mIabHelper.enableDebugLogging(enable);
    }

    public void loadProductList(){
        mAppServerRequest.loadProductList();
    }

    public AppServerRequest getAppServerRequest() {
        return mAppServerRequest;
    }

    /** listener and handler **/
    private class OnIabSetupFinishedListener implements
            IabHelper.OnIabSetupFinishedListener {
        @Override
        public void onIabSetupFinished(IabResult result) {
            // On failure the flag stays false and no inventory query runs.
            if (!result.isSuccess()) {
                mBillingServiceSupported = false;
                LogUtil.e(this, "Problem setting up in-app billing:" + result);
                return;
            }
            mBillingServiceSupported = true;
            mainQueryInventoryAsync();
        }
    }

    private class QueryInventoryFinishedListener implements
            IabHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            LogUtil.e(this, "Query inventory finished.");
            if (result.isFailure()) {
                LogUtil.e(this, "queryInventory result failure");
                UnityPlayer
                        .UnitySendMessage(
                                AppValues.UNITY_OBJECT_NAME,
                                AppValues.PURCHASE_CONSUME_ERROR_CALLBACK,
                                "queryInventory result failure");
                return;
            }
            LogUtil.d(this, "Query inventory was successful.");
            // Replaces any earlier cached inventory with the fresh result.
            mInventory = inventory;

            // Owned items are pushed on through the server-apply and consume stages; otherwise
            // Unity receives the same "inventory is empty" error as processOwnedItems sends.
            if (mInventory.getAllOwnedSkus("inapp").size() > 0) {
                processOwnedItems();
            } else {
                UnityPlayer
                .UnitySendMessage(
                        AppValues.UNITY_OBJECT_NAME,
                        AppValues.PURCHASE_CONSUME_ERROR_CALLBACK,
                        "inventory is empty");
            }

            LogUtil.d(this, "Initial inventory query finished; enabling main UI.");
        }

    }

    private class OnIabPurchaseFinishedListener implements
            IabHelper.OnIabPurchaseFinishedListener {
        /**
         * Failures are classified by substrings of the result message; success goes on to the
         * server-apply step.
         */
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("MainIabHelper", "Purchase finished: " + result + ", purchase: "
                    + purchase);

            if (result.isFailure()) {
                // With an empty message, nothing is sent to Unity and flagEndAsync is not called.
                if(!TextUtils.isEmpty(result.getMessage())){

                    if(result.getMessage().contains("Item Already Owned")){

                        UnityPlayer.UnitySendMessage(
                                        AppValues.UNITY_OBJECT_NAME,
                                        AppValues.PURCHASE_ERROR_CALLBACK,
                                "Item Already Owned");

                        if(mIsShowDialog)
                            DialogView.getInstance(mContext).showBuyOwnedErrorDialog(mMainIabHelper, true);

                    }else if(result.getMessage().contains("User canceled")){

                        UnityPlayer.UnitySendMessage(
                                AppValues.UNITY_OBJECT_NAME,
                                AppValues.PURCHASE_ERROR_CALLBACK,
                        "User canceled");

                    }else{
                        LogUtil.e(this, "Want to know the message ="+result.getMessage());
                        UnityPlayer.UnitySendMessage(
                                AppValues.UNITY_OBJECT_NAME,
                                AppValues.PURCHASE_ERROR_CALLBACK,
                        "Unexpected Error");
                        if (mIsShowDialog)
                            DialogView.getInstance(mContext).showBuyOwnedErrorDialog(mMainIabHelper, false);
                    }

                    // Called after each non-empty failure message, including a user cancel.
                    mIabHelper.flagEndAsync();

                }

                return;
            } else {
                continueApplyEffectToServer(purchase);
            }
        }
    }

    /**
     * Every error dialog in this class is gated on this flag, which is false by default.
     */
    public void setIsShowDialog(boolean showDialog){
        mIsShowDialog = showDialog;
    }

    private boolean mIsShowDialog = false;

    public void setIsConsumeRequest(boolean isConsume){
        mIsConsumeRequest = isConsume;
    }

    /**
     * The handler is created without an explicit Looper, so it is bound to the looper of the
     * thread that constructs MainIabHelper, and callbacks run there. Each case casts message.obj
     * to BillingAsyncResult, except the payload error and product-list error cases.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            LogUtil.d(this, "receive msg = " + message.what);
            switch (message.what) {
                case  MSG_PAYLOAD_OK:
                    continueGooglePurchase(message.obj);
                    break;

                case MSG_PAYLOAD_NG:
                    if (mIsShowDialog)
                        DialogView.getInstance(mContext).showGetPayloadErrorDialog(mMainIabHelper);
                    break;

                case  MSG_APPLYEFFECT_OK:
                    continueConsumeProcess((BillingAsyncResult) message.obj);
                    break;

                case MSG_APPLYEFFECT_NG:
                    ((BillingAsyncResult) message.obj).setCheckPayload(true);
                    if (mIsShowDialog)
                        DialogView.getInstance(mContext)
                            .showApplyEffectErrorDialog(mMainIabHelper, message.obj);
                    break;

                case  MSG_PRODUCTLIST_OK:
                    loadProductListSuccess(message.obj);
                    break;

                case MSG_PRODUCTLIST_NG:
                    loadProductListFailed(message.obj);
                    break;

            }

            return true;
        }
    });

    /**
     * The product-list string is passed to Unity unchanged.
     */
    private void loadProductListSuccess(Object obj) {
        BillingAsyncResult result = (BillingAsyncResult) obj;
        String productListString = result.getProductListString();


        UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
                AppValues.PURCHASE_PRODUCTLIST_SUCCESS_CALLBACK, productListString);
    }

    private void loadProductListFailed(Object obj) {
        UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,
                AppValues.PURCHASE_PRODUCTLIST_ERROR_CALLBACK, "error");
    }

    /**
     * The payload is mapped to the product saved by mainLaunchPurchaseFlow before the flow
     * launches, so the mapping already exists when the purchase result returns. Request code 10001
     * identifies the flow in handleActivityResult.
     */
    private void continueGooglePurchase(Object obj) {
        BillingAsyncResult result = (BillingAsyncResult) obj;
        String payload = result.getPayload();
        LogUtil.d(this, "+++++get payload from server;paylaod:" + payload);

       //payloadとproductIDの紐付け
        mProductIdMap.put(payload, mProductId);

        mIabHelper.launchPurchaseFlow((MainActivity) mContext,
                mProductId, 10001, new OnIabPurchaseFinishedListener(),
                payload);
    }

    /**
     * The price and point maps are merged with the server's reply even when nothing is consumed.
     */
    private void continueConsumeProcess(BillingAsyncResult result){
        String[] effectArray = result.getEffectArray();
        JSONObject price = result.getPriceJson();
        JSONObject point = result.getPointJson();
        setPriceMap(price);
        setPointMap(point);
        LogUtil.d(this, "+++effect Array:" + effectArray.toString());

        // Consumption starts only when the server returned at least one effect.
        if (effectArray != null && effectArray.length > 0) {
            LogUtil.d(this, "Purchase is"
                    + mProductIdMap.get(result.getPurchase()
                            .getDeveloperPayload()) + ". Starting consumption.");
            mainConsumeAsync(result.getPurchase());
        }
    }

    private class OnConsumeFinishedListener implements
            IabHelper.OnConsumeFinishedListener {
        /**
         * The SKU is checked against the payload mapping again, so a consumed item that was not
         * the one requested for its payload is reported as a consume error instead of a success.
         */
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtil.d(this, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            String productId = mProductIdMap.get(purchase
                    .getDeveloperPayload());
            // A payload with no mapping gives a null productId, which never equals the SKU, so
            // such a purchase takes the mismatch branch.
            if (purchase.getSku().equals(
                    productId)) {
                if (result.isFailure()) {
                    if (mIsShowDialog)
                        DialogView.getInstance(mContext)
                                .showConsumeErrorDialog(mMainIabHelper, purchase);
                    // handle error
                    UnityPlayer
                            .UnitySendMessage(
                                    AppValues.UNITY_OBJECT_NAME,
                                    AppValues.PURCHASE_CONSUME_ERROR_CALLBACK,
                                    "consume result failure");
                    LogUtil.d(this, "consume result failure");
                } else if (result.isSuccess()) {
                    // Removing the purchase keeps checkHasCache false once everything is consumed.
                    mInventory.removePurchase(purchase);
                    String price = "";
                    String point = "";

                    if (productId != null) {
                        // A product missing from the server's maps yields null, which concatenates
                        // as "null". Example: point "10", price "120" and product "gem_100" give
                        // "10,120,gem_100".
                        point = mPointMap.get(productId);
                        price = mPriceMap.get(productId);
                    }

                    if(mIsConsumeRequest){
                        UnityPlayer.UnitySendMessage(
                                AppValues.UNITY_OBJECT_NAME,
                                AppValues.PURCHASE_CONSUME_SUCCESS_CALLBACK,
                                point + "," +  price + ","
                                + productId);
                    }else{
                        // The original purchase JSON is appended after the marker ",*****",
                        // following the order id and signature.
                        UnityPlayer.UnitySendMessage(
                                AppValues.UNITY_OBJECT_NAME,
                                AppValues.PURCHASE_SUCCESS_CALLBACK,
                                point + "," +  price + ","
                                + productId + ","+
                                purchase.mOrderId + ","+
                                purchase.mSignature + ",*****"+
                                purchase.mOriginalJson);
                    }

                    LogUtil.d(this, "Consumption successful. Provisioning.");
                }
            } else {
                LogUtil.d(this, "consumed item is not the same as purchased Item");
                UnityPlayer
                        .UnitySendMessage(
                                AppValues.UNITY_OBJECT_NAME,
                                AppValues.PURCHASE_CONSUME_ERROR_CALLBACK,
                                "consumed item is not the same as purchased Item");
                return;
            }
            LogUtil.d(this, "end consume");
        }
    }

    /**
     * Each key of the JSON object is a product id, and its value is read as a string; existing
     * entries for the same id are overwritten. A null object leaves the map unchanged.
     */
    private void setPriceMap(JSONObject jsonObject) {
        if (jsonObject != null) {
            Iterator<String> keyItr = jsonObject.keys();
            while (keyItr.hasNext()) {
                String itemid = keyItr.next();
                String price = JsonControler.getString(
                        jsonObject, itemid);
                mPriceMap.put(itemid, price);

            }
        }
    }

    /**
     * Same key and value handling as setPriceMap, but for points.
     */
    private void setPointMap(JSONObject jsonObject) {
        if (jsonObject != null) {
            Iterator<String> keyItr = jsonObject.keys();
            while (keyItr.hasNext()) {
                String itemid = keyItr.next();
                String point = JsonControler.getString(jsonObject,
                        itemid);
                mPointMap.put(itemid, point);
            }
        }
    }
}
