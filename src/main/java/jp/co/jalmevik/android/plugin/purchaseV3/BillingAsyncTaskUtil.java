/*
 * Runs the billing server calls off the UI thread. httpPostAsync posts form data through
 * HttpRequest in doInBackground and wraps the reply, with an optional Purchase, in a
 * BillingAsyncResult. onPostExecute then hands that result to a BillingAsyncListener on the UI
 * thread. The setters let later steps store what they derive from the reply on the same result
 * object.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.os.AsyncTask;
import android.os.Handler;

import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.net.HttpRequest;

import org.json.JSONObject;

/**
 * 課金用サーバー通信(非同期)
 */
public class BillingAsyncTaskUtil {

    /**
     * Both callbacks receive the same result type, so onFail still gets the object and the caller
     * can read the purchase it was posting for.
     */
    public interface BillingAsyncListener<T> {
        void onSuccess(T result);

        void onFail(T result);
    }

    /**
     * サーバーの応答と、その処理結果
     */
    public static class BillingAsyncResult {
        /**
         * Null means the post produced no response; onPostExecute uses exactly that test to choose
         * between onSuccess and onFail.
         */
        public String mResponse;
        private Purchase mPurchase;
        private String mPayload;
        private JSONObject mPriceJson;
        private JSONObject mPointJson;
        private String[] mEffectArray;
        private String mProductListString;
        private boolean mCheckPayload;

        public String getResponse() {
            return mResponse;
        }

        public Purchase getPurchase() {
            return mPurchase;
        }

        public String getPayload() {
            return mPayload;
        }

        public void setPayload(String payload) {
            mPayload = payload;
        }

        public JSONObject getPriceJson() {
            return mPriceJson;
        }

        public void setPriceJson(JSONObject priceJson) {
            mPriceJson = priceJson;
        }

        public JSONObject getPointJson() {
            return mPointJson;
        }

        public void setPointJson(JSONObject pointJson) {
            mPointJson = pointJson;
        }

        public String[] getEffectArray() {
            return mEffectArray;
        }

        public void setEffectArray(String[] effectArray) {
            mEffectArray = effectArray;
        }

        public String getProductListString() {
            return mProductListString;
        }

        public void setProductListString(String productListString) {
            mProductListString = productListString;
        }

        public void setCheckPayload(boolean checkPayload) {
            mCheckPayload = checkPayload;
        }
    }

    /**
     * execute(url, postData) または execute(url, postData, purchase)。
     * 応答があれば onSuccess、なければ onFail を UI スレッドで呼ぶ。どちらも結果に purchase を持たせる。
     */
    public static class httpPostAsync extends AsyncTask<Object, Void, BillingAsyncResult> {
        private MainActivity mContext;
        private Handler mHandler;
        private BillingAsyncListener<BillingAsyncResult> mListener;

        public httpPostAsync(MainActivity context, Handler handler,
                BillingAsyncListener<BillingAsyncResult> listener) {
            mContext = context;
            mHandler = handler;
            mListener = listener;
        }

        @Override
        protected BillingAsyncResult doInBackground(Object... params) {
            BillingAsyncResult result = new BillingAsyncResult();
            // The purchase is an optional third argument; a call with only the URL and the post
            // data leaves mPurchase null.
            if (params.length > 2) {
                result.mPurchase = (Purchase) params[2];
            }
            // params[0] is the URL and params[1] the post data; a non-String in either slot fails
            // with a ClassCastException on the worker thread.
            result.mResponse = new HttpRequest(mContext, mHandler).post((String) params[0], (String) params[1]);
            return result;
        }

        @Override
        protected void onPostExecute(BillingAsyncResult result) {
            // onPostExecute runs on the UI thread, so listeners may work with views and dialogs
            // directly.
            if (result.mResponse == null) {
                mListener.onFail(result);
            } else {
                mListener.onSuccess(result);
            }
        }
    }
}
