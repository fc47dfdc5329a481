/*
 * Stand-in for Google Play billing's Inventory (not served here): the owned purchases and the
 * product details that a query returned.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /** The only item type the store sells here. */
    private static final String ITEM_TYPE_INAPP = "inapp";

    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public List<String> getAllOwnedSkus(String itemType) {
        return ITEM_TYPE_INAPP.equals(itemType) ? getAllOwnedSkus() : new ArrayList<String>();
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    void removePurchase(Purchase purchase) {
        mPurchaseMap.remove(purchase.getSku());
    }
}
