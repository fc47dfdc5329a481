/*
 * Stand-in for the Google Play Store app behind in-app billing v3 (not served here): one per
 * process, as the store is one per device. It lists the product details its caller gives it and
 * keeps what is owned. It answers unpaid: nothing is owned or paid unless a test's own call says
 * so, the way the store's purchase screen answers, RESULT_OK with purchase data through
 * MainActivity.onActivityResult.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayStore {
    static boolean sBillingSupported = true;
    static final Map<String, SkuDetails> sSkuDetails = new HashMap<String, SkuDetails>();
    static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    /** Lists a product with its local price (a plain number as text) and currency. */
    public static synchronized void listProduct(String sku, String localePrice, String localeCurrency) {
        sSkuDetails.put(sku, new SkuDetails(localePrice, localeCurrency));
    }

    public static synchronized void setBillingSupported(boolean supported) {
        sBillingSupported = supported;
    }

    /** Forgets the listed products and what is owned, and supports billing again. */
    public static synchronized void reset() {
        sBillingSupported = true;
        sSkuDetails.clear();
        sOwned.clear();
    }
}
