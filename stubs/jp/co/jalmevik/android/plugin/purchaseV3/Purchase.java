/*
 * Stand-in for Google Play billing's Purchase (not served here): an in-app purchase read from the
 * purchase data the store's screen returns, with the signature that came with it.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
