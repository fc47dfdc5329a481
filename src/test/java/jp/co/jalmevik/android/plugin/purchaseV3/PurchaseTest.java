package jp.co.jalmevik.android.plugin.purchaseV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.aeriamobile.crosssummoner.R;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.jalmevik.android.plugin.PluginTestCase;
import jp.co.jalmevik.android.plugin.view.DialogView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseTest extends PluginTestCase {
    /**
     * Holds the request code of the last purchase screen awaited; it is handed back with the paid
     * or cancelled result.
     */
    private int mRequestCode;

    @Before
    public void setUpStore() throws Exception {
        // DialogView keeps its dialog in a static field, so the field is cleared here; otherwise a
        // dialog from the previous test would still be held.
        Field dialogView = DialogView.class.getDeclaredField("mDialogView");
        dialogView.setAccessible(true);
        dialogView.set(null, null);
        // PlayStore is used through static calls, so it is reset before each test lists its own
        // EUR prices.
        PlayStore.reset();
        PlayStore.listProduct("gem_small", "1.99", "EUR");
        PlayStore.listProduct("gem_large", "1200.5", "EUR");
    }

    @Test
    public void productListCarriesTheStoresLocalPricesOrTheError() throws Exception {
        startPlugin();
        activity.getProductList();
        JSONArray list = new JSONArray(awaitMessage("OnList"));
        assertEquals(2, list.length());
        assertProduct(list.getJSONObject(0), "gem_small", "Small gems", "120", "1.99", "EUR");
        // The server's product order is kept, and the store's "1200.5" is expected back with a
        // grouping comma as "1,200.5", while price stays the server's own value.
        assertProduct(list.getJSONObject(1), "gem_large", "Large gems", "980", "1,200.5", "EUR");

        // With the server down, the next list request fails and Unity gets the plain text "error"
        // on the error callback.
        server.stop();
        activity.getProductList();
        assertEquals("error", awaitMessage("OnListError"));
    }

    @Test
    public void withoutBillingTheListFallsBackAndAPurchaseShowsItsDialog() throws Exception {
        PlayStore.setBillingSupported(false);
        startPlugin();
        activity.getProductList();
        JSONArray list = new JSONArray(awaitMessage("OnList"));
        // Without billing, the locale fields fall back to the server price "120" and to "USD"
        // instead of the store's EUR listing.
        assertProduct(list.getJSONObject(0), "gem_small", "Small gems", "120", "120", "USD");

        activity.googlePurchase("gem_small");
        AlertDialog dialog = awaitDialog(R.string.billing_not_supported_message);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("not billing supported", awaitMessage("OnBuyError"));
    }

    @Test
    public void purchaseBeforeTheStartShowsTheExceptionDialog() throws Exception {
        activity.initPurchase("OnList", "OnListError", "OnBuy", "OnBuyError", "OnConsume", "OnConsumeError");
        activity.googlePurchase("gem_small");
        click(awaitDialog(R.string.purchase_error_message), DialogInterface.BUTTON_NEGATIVE);
        // The expected text has an ideographic space, U+3000, between the two words, not an ASCII
        // space.
        assertEquals("purchase\u3000exception error", awaitMessage("OnBuyError"));
    }

    @Test
    public void paidPurchaseIsAppliedAndConsumedAndACancelIsReported() throws Exception {
        startPlugin();
        String json = answerPaid(openPurchaseScreen("gem_small"), "order-1");
        assertEquals("100,120,gem_small,order-1,signature-order-1,*****" + json, awaitMessage("OnBuy"));
        // An empty owned set shows that the paid item was consumed, not left owned.
        assertTrue(PlayStore.sOwned.isEmpty());

        openPurchaseScreen("gem_large");
        // A cancelled screen returns no data intent, and the result must end in "User canceled".
        activity.onActivityResult(mRequestCode, Activity.RESULT_CANCELED, null);
        assertEquals("User canceled", awaitMessage("OnBuyError"));
    }

    @Test
    public void payloadFailureRetriesUntilTheRestartDialog() throws Exception {
        startPlugin();
        server.stop();
        activity.googlePurchase("gem_small");
        // With the server down, the payload request fails. The network dialog comes back four
        // times on retry, and the next failure shows the restart dialog instead.
        for (int retry = 0; retry < 4; retry++) {
            click(awaitDialog(R.string.network_error_message), DialogInterface.BUTTON_POSITIVE);
        }
        AlertDialog restart = awaitDialog(R.string.purchase_server_restart_message);
        // The restart dialog's positive button carries the app_restart label; declining the dialog
        // reports "payload error" to Unity.
        assertEquals(activity.getString(R.string.app_restart),
                restart.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(restart, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("payload error", awaitMessage("OnBuyError"));

        // A later purchase shows the network dialog again rather than the restart dialog;
        // restarting the server before the retry lets it reach the purchase screen.
        activity.googlePurchase("gem_small");
        AlertDialog retry = awaitDialog(R.string.network_error_message);
        server.start();
        click(retry, DialogInterface.BUTTON_POSITIVE);
        assertEquals("gem_small", awaitPurchaseScreen().getStringExtra(IabHelper.EXTRA_SKU));
    }

    @Test
    public void effectFailureRetrySendsTheEffectAgain() throws Exception {
        startPlugin();
        Intent screen = openPurchaseScreen("gem_small");
        // Stopping the server after the screen opens lets the payload step succeed but makes
        // applying the effect fail once the purchase is answered.
        server.stop();
        String json = answerPaid(screen, "order-2");
        AlertDialog dialog = awaitDialog(R.string.applyEffect_error_message);
        server.start();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The retry sends the effect again, and Unity gets the same text as in a first-time
        // success.
        assertEquals("100,120,gem_small,order-2,signature-order-2,*****" + json, awaitMessage("OnBuy"));
    }

    @Test
    public void anOwnedItemIsNotSoldAgainAndConsumeFinishesIt() throws Exception {
        startPlugin();
        Intent screen = openPurchaseScreen("gem_small");
        server.stop();
        answerPaid(screen, "order-3");
        // Declining the effect retry leaves the paid item owned in the store, where the next
        // purchase attempt finds it.
        click(awaitDialog(R.string.applyEffect_error_message), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("applyeffect error", awaitMessage("OnBuyError"));
        server.start();

        // awaitMessage returns the first message on a callback, so the earlier "applyeffect error"
        // on OnBuyError is cleared for the new error to be seen.
        UnityPlayer.sentMessages.clear();
        activity.googlePurchase("gem_small");
        assertEquals("Item Already Owned", awaitMessage("OnBuyError"));
        click(awaitDialog(R.string.buyOwned_error_message), DialogInterface.BUTTON_NEGATIVE);

        // consumeProduct finishes the leftover owned item and reports its server values and ID; a
        // second call finds nothing owned.
        activity.consumeProduct();
        assertEquals("100,120,gem_small", awaitMessage("OnConsume"));
        activity.consumeProduct();
        assertEquals("inventory is empty", awaitMessage("OnConsumeError"));
        // The list check confirms that the second consume did not also report a success.
        assertEquals(Arrays.asList("100,120,gem_small"), messagesTo("OnConsume"));
    }

    /** Unity's start calls; the billing setup and the login have answered when it returns. */
    private void startPlugin() throws Exception {
        initPlugin();
        activity.initPurchase("OnList", "OnListError", "OnBuy", "OnBuyError", "OnConsume", "OnConsumeError");
        awaitMessage("OnLogin");
        // Clearing after login makes later awaitMessage calls see only messages caused by the
        // test's own steps.
        UnityPlayer.sentMessages.clear();
    }

    private Intent openPurchaseScreen(String productId) throws Exception {
        activity.googlePurchase(productId);
        return awaitPurchaseScreen();
    }

    private Intent awaitPurchaseScreen() throws Exception {
        // The peek leaves the started activity in the queue, so that
        // getNextStartedActivityForResult can take it together with its request code.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        mRequestCode = screen.requestCode;
        return screen.intent;
    }

    /** Plays the store's purchase screen answering paid; returns the purchase data. */
    private String answerPaid(Intent screen, String orderId) throws Exception {
        // The SKU and developer payload are copied from the screen's intent, so the returned
        // purchase matches the request the plugin made.
        String json = new JSONObject().put("orderId", orderId)
                .put("productId", screen.getStringExtra(IabHelper.EXTRA_SKU))
                .put("developerPayload", screen.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD))
                .put("purchaseToken", "token-" + orderId).toString();
        activity.onActivityResult(mRequestCode, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "signature-" + orderId));
        return json;
    }

    private AlertDialog awaitDialog(int messageId) throws Exception {
        // getLatestAlertDialog can still return a dismissed dialog from an earlier step, so the
        // wait also requires the dialog to be showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(messageId), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Waiting for dismissal keeps the next awaitDialog from picking up this same dialog.
        await(() -> !dialog.isShowing());
    }

    private static void assertProduct(JSONObject product, String id, String title, String price,
            String localePrice, String localeCurrency) throws Exception {
        assertEquals(id, product.getString("Identifier"));
        assertEquals(title, product.getString("Title"));
        assertEquals(price, product.getString("price"));
        assertEquals(localePrice, product.getString("locale_price"));
        assertEquals(localeCurrency, product.getString("locale_currency"));
    }
}
