/*
 * Stand-in for Google Play billing's IabException (not served here): a failed synchronous call.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.getMessage());
    }
}
