/*
 * Stand-in for Google Play billing's SkuDetails (not served here): a product as PlayStore lists it.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

public class SkuDetails {
    private final String mLocalePrice;
    private final String mLocaleCurrency;

    SkuDetails(String localePrice, String localeCurrency) {
        mLocalePrice = localePrice;
        mLocaleCurrency = localeCurrency;
    }

    public String getLocalePrice() {
        return mLocalePrice;
    }

    public String getLocaleCurrency() {
        return mLocaleCurrency;
    }
}
