/*
 * Stand-in for Google Play billing's v3 helper (not served here), with the store behind it played
 * by PlayStore. Asynchronous answers come on the main thread, as the real helper's do.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.json.JSONException;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /** The store's purchase screen, and the extras it is opened with and answers with. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "ITEM_ID";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public boolean mDebugLog = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup only reads PlayStore's flag here, whereas Google's IabHelper binds to the billing
        // service and asks it whether in-app billing is supported.
        mSetupDone = PlayStore.sBillingSupported;
        final IabResult result = mSetupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device.");
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /** Ends the pending purchase: a later activity result is no longer taken for it. */
    public void flagEndAsync() {
        mPurchaseListener = null;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
            throws IabException {
        // Without setup this stub throws IabException, whereas Google's helper throws
        // IllegalStateException from its setup check.
        if (!mSetupDone) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "IAB helper is not set up."));
        }
        Inventory inventory = new Inventory();
        synchronized (PlayStore.class) {
            inventory.mPurchaseMap.putAll(PlayStore.sOwned);
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    SkuDetails details = PlayStore.sSkuDetails.get(sku);
                    if (details != null) {
                        inventory.mSkuMap.put(sku, details);
                    }
                }
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The query runs on the main thread here, whereas Google's helper runs it on a background
        // thread and posts only the answer.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    Inventory inventory = queryInventory(false, null);
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Inventory refresh successful."), inventory);
                } catch (IabException e) {
                    listener.onQueryInventoryFinished(new IabResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, e.getMessage()), null);
                }
            }
        });
    }

    /** An item already owned fails at once; otherwise the store's purchase screen opens. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // This stub makes no setup check and builds the purchase intent itself, whereas Google's
        // helper asks the billing service for it.
        boolean owned;
        synchronized (PlayStore.class) {
            owned = PlayStore.sOwned.containsKey(sku);
        }
        if (owned) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                    "Unable to buy item (response: 7:Item Already Owned)"), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.setPackage("com.android.vending");
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
        act.startActivityForResult(intent, requestCode);
    }

    /** Takes the purchase screen's answer; false for any request but the pending purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // The signature is stored unchecked in this stub, whereas Google's helper verifies it
        // against the app's public key and reports a verification failure when it doesn't match.
        if (resultCode == Activity.RESULT_OK && purchaseData != null) {
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            synchronized (PlayStore.class) {
                PlayStore.sOwned.put(purchase.getSku(), purchase);
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
                    "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Consuming runs on the main thread here, whereas Google's helper consumes on a background
        // thread.
        mHandler.post(new Runnable() {
            public void run() {
                boolean owned;
                synchronized (PlayStore.class) {
                    owned = PlayStore.sOwned.remove(purchase.getSku()) != null;
                }
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK,
                                "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                                "Error consuming sku " + purchase.getSku()));
            }
        });
    }
}
