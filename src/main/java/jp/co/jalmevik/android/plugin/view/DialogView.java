/*
 * Shows modal error dialogs for the in-app billing flow of a Unity-hosted Android app, and sends
 * each button press to a Unity callback, a retry on the billing helper, or an app restart. One
 * shared instance holds the context it was first built with, the last dialog it created, and a
 * server-error retry counter. The payload-check, payload-fetch and apply-effect dialogs share that
 * counter. Every show method first calls isAlertDialogShowing and returns quietly while a dialog
 * from this class is up or the activity is paused, so the requests are dropped, not queued. Once
 * the counter reaches the limit, those three dialogs offer a restart instead of a retry.
 */
package jp.co.jalmevik.android.plugin.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.aeriamobile.crosssummoner.R;
import com.unity3d.player.UnityPlayer;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.purchaseV3.BillingAsyncTaskUtil;
import jp.co.jalmevik.android.plugin.purchaseV3.MainIabHelper;
import jp.co.jalmevik.android.plugin.purchaseV3.Purchase;

public class DialogView {
    /**
     * Limit on the shared counter, compared with >=. The counter starts at 0 and each retry press
     * adds one, so after four retries in a row the fifth dialog shows the restart message and
     * button instead of retry.
     */
    private static final int PURCHASE_ERROR_RESTART_COUNT = 4;

    /**
     * Created once by getInstance and kept for the life of the process, so the context and counter
     * persist across calls.
     */
    private static DialogView mDialogView = null;
    /**
     * Used to build every dialog. The restart buttons cast it to MainActivity, so the context
     * passed to the first getInstance call must be that activity.
     */
    private Context mContext = null;
    /**
     * Holds the most recently created dialog. It is only read by isAlertDialogShowing, which keeps
     * a second dialog from stacking on top of it. It is never cleared, only replaced.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Shared retry count for the payload-check, payload-fetch and apply-effect dialogs. A retry
     * press increments it and a close press resets it to 0. Pressing restart leaves it as it is,
     * and nothing outside these dialogs changes it.
     */
    private int mPurchaseServerErrorCount = 0;

    private DialogView(Context context) {
        super();
        mContext = context;
    }

    /**
     * Synchronized so that two first calls racing from different threads still create a single
     * instance. On every later call the context argument is ignored and the first one is kept.
     */
    public static synchronized DialogView getInstance(Context context) {
        if (mDialogView == null) {
            mDialogView = new DialogView(context);
        }
        return mDialogView;
    }

	/***
	 * 課金非対応時のダイアログ
	 */
    public void showBillingSupportedDialog() {
        // Skips this dialog entirely when another is visible or the activity is paused; the caller
        // gets no sign that nothing was shown.
        if (isAlertDialogShowing()) {
        	return;
        }
    	try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setMessage(R.string.billing_not_supported_message);

            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reports the failure to the Unity object through the purchase error
                        // callback, with a fixed reason string that identifies this dialog.
                        UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,AppValues.PURCHASE_ERROR_CALLBACK,"not billing supported");
                        return;
                    }
                });
            //キャンセル無効
            alertDialogBuilder.setCancelable(false);

            // Stored before show() so that a following show call sees it through
            // isAlertDialogShowing.
            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
    	} catch (Exception ex) {
          LogUtil.e(this, "showBillingSupportedDialog Exception : " + ex.getMessage());
    	}
    }

	/***
	 * 購入時の例外発生時用ダイアログ
	 */
    public void showPurchaseExceptionErrorDialog() {
        if (isAlertDialogShowing()) {
        	return;
        }
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle(R.string.purchase_google_error_title);
            alertDialogBuilder.setMessage(R.string.purchase_error_message);

            alertDialogBuilder.setNegativeButton(R.string.purchase_error_close_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The reason string has a full-width space between its two words, so Unity
                        // code matching on it must use the same character.
                        UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,AppValues.PURCHASE_ERROR_CALLBACK,"purchase\u3000exception error");
                        return;
                    }
                });

            alertDialogBuilder.setCancelable(false);

            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
    	} catch (Exception ex) {
          LogUtil.e(this, "showPurchaseExceptionErrorDialog Exception : " + ex.getMessage());
    	}
    }

	/***
	 * 購入済み商品の購入エラー
	 */
    public void showBuyOwnedErrorDialog(final MainIabHelper mainIabHelper, boolean showRetryButton) {
        if (isAlertDialogShowing()) {
        	return;
        }
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle(R.string.purchase_google_error_title);
            alertDialogBuilder.setMessage(R.string.buyOwned_error_message);

            alertDialogBuilder.setNegativeButton(R.string.purchase_error_close_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                });
            //指定時のみ再試行ボタンを表示
            if (showRetryButton) {
            	alertDialogBuilder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
            			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
                        // Retry re-runs owned-item processing on the helper and leaves the shared
                        // error counter alone, so this dialog never escalates to a restart.
                        mainIabHelper.processOwnedItems();
            			return;
            		}
            	});
            }
            alertDialogBuilder.setCancelable(false);

            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
    	} catch (Exception ex) {
          LogUtil.e(this, "showBuyOwnedErrorDialog Exception : " + ex.getMessage());
    	}
    }

	/***
	 * Consume処理に失敗した場合のダイアログ
	 */
    public void showConsumeErrorDialog(final MainIabHelper mainIabHelper, final Purchase purchase) {
        if (isAlertDialogShowing()) {
        	return;
        }
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle(R.string.consume_google_error_title);
            alertDialogBuilder.setMessage(R.string.consume_google_error_message);

            alertDialogBuilder.setNegativeButton(R.string.purchase_error_close_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                });

            alertDialogBuilder.setPositiveButton(R.string.checkPayload_error_retry_button_title, 
            		new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.dismiss();
            		// Retries consumption of the same Purchase captured when the dialog was built.
            		mainIabHelper.mainConsumeAsync(purchase);
            		return;
            	}
            });

            //キャンセル無効
            alertDialogBuilder.setCancelable(false);

            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
    	} catch (Exception ex) {
          LogUtil.e(this, "showConsumeErrorDialog Exception : " + ex.getMessage());
    	}
    }

	/***
	 * ペイロード確認に失敗したときのダイアログ処理
	 */
    public void showCheckPayloadErrorDialog(final MainIabHelper mainIabHelper) {
        if (isAlertDialogShowing()) {
        	return;
        }

        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle(R.string.purchase_server_error_title);
            // The same comparison picks both the message here and the positive button below. For
            // example, with the counter at 3 the user sees the error text and a retry button; at 4
            // they see the restart text and a restart button.
            if (mPurchaseServerErrorCount >= PURCHASE_ERROR_RESTART_COUNT) {
            	// リスタートメッセージ
                alertDialogBuilder.setMessage(R.string.purchase_server_restart_message);
            } else {
            	//エラーメッセージ
            	alertDialogBuilder.setMessage(R.string.checkPayload_error_message);
            }
            
            alertDialogBuilder.setNegativeButton(R.string.purchase_error_close_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // エラーカウントリセット
                    	mPurchaseServerErrorCount = 0;
                        dialog.dismiss();
                        return;
                    }
                });

            if (mPurchaseServerErrorCount >= PURCHASE_ERROR_RESTART_COUNT) {
            	alertDialogBuilder.setPositiveButton(R.string.app_restart,
            			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
            			((MainActivity) mContext).restartApp();
                        return;
            		}
            	});
            } else {
            	alertDialogBuilder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
            			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			// Counted before the retry is launched. If the retry fails again and any
            			// of the three counter-based dialogs is shown, it sees the higher value.
            			mPurchaseServerErrorCount++;
            			dialog.dismiss();
                        // Like the buy-owned retry, it re-runs owned-item processing, which
                        // presumably repeats the payload check that failed.
                        mainIabHelper.processOwnedItems();
            			return;
            		}
            	});
            }

            //キャンセル無効
            alertDialogBuilder.setCancelable(false);

            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
    	} catch (Exception ex) {
          LogUtil.e(this, "showCheckPayloadErrorDialog Exception : " + ex.getMessage());
    	}

    }

	/***
	 * ペイロード取得に失敗したときとか
	 */
    public void showGetPayloadErrorDialog(final MainIabHelper mainIabHelper) {
        if (isAlertDialogShowing()) {
        	return;
        }

        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle(R.string.purchase_server_error_title);
            if (mPurchaseServerErrorCount >= PURCHASE_ERROR_RESTART_COUNT) {
            	// リスタートメッセージ
                alertDialogBuilder.setMessage(R.string.purchase_server_restart_message);
            } else {
            	//エラーメッセージ
            	alertDialogBuilder.setMessage(R.string.network_error_message);
            }
            
            alertDialogBuilder.setNegativeButton(R.string.purchase_error_close_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing here and pressing restart below report payload error to
                        // Unity. Only close resets the counter.
                        mPurchaseServerErrorCount = 0;
                        dialog.dismiss();
                        //Unityにエラーを通知
                        UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,AppValues.PURCHASE_ERROR_CALLBACK,"payload error");
                        return;
                    }
                });

            if (mPurchaseServerErrorCount >= PURCHASE_ERROR_RESTART_COUNT) {
            	alertDialogBuilder.setPositiveButton(R.string.app_restart,
            			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
            			//Unityにエラーを通知
            			UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,AppValues.PURCHASE_ERROR_CALLBACK,"payload error");
            			((MainActivity) mContext).restartApp();
                        return;
            		}
            	});
            } else {
            	alertDialogBuilder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
            			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			mPurchaseServerErrorCount++;
            			dialog.dismiss();
            			// Retry asks the helper's app-server request object to fetch the payload
            			// from the server again.
            			mainIabHelper.getAppServerRequest().getPayloadFromServer();
            			return;
            		}
            	});
            }

            alertDialogBuilder.setCancelable(false);

            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
    	} catch (Exception ex) {
          LogUtil.e(this, "showGetPayloadErrorDialog Exception : " + ex.getMessage());
    	}

    }

	/***
	 * Effect適用に失敗したときのダイアログ処理
	 */
    public void showApplyEffectErrorDialog(final MainIabHelper mainIabHelper, final Object object) {
        if (isAlertDialogShowing()) {
        	return;
        }

        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle(R.string.purchase_server_error_title);
            if (mPurchaseServerErrorCount >= PURCHASE_ERROR_RESTART_COUNT) {
            	// リスタートメッセージ
                alertDialogBuilder.setMessage(R.string.purchase_server_restart_message);
            } else {
            	//エラーメッセージ
            	alertDialogBuilder.setMessage(R.string.applyEffect_error_message);
            }
            
            alertDialogBuilder.setNegativeButton(R.string.purchase_error_close_button_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPurchaseServerErrorCount = 0;
                        dialog.dismiss();
                        //Unityにエラーを通知
                        UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,AppValues.PURCHASE_ERROR_CALLBACK,"applyeffect error");
                        return;
                    }
                });

            if (mPurchaseServerErrorCount >= PURCHASE_ERROR_RESTART_COUNT) {
            	alertDialogBuilder.setPositiveButton(R.string.app_restart,
            			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
                        //Unityにエラーを通知
                        UnityPlayer.UnitySendMessage(AppValues.UNITY_OBJECT_NAME,AppValues.PURCHASE_ERROR_CALLBACK,"applyeffect error");
            			((MainActivity) mContext).restartApp();
                        return;
            		}
            	});
            } else {
            	alertDialogBuilder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
            			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			mPurchaseServerErrorCount++;
            			dialog.dismiss();
            			// The cast runs inside the click handler, outside the try block, so a
            			// wrong argument type fails at click time, not when the dialog is shown.
            			final BillingAsyncTaskUtil.BillingAsyncResult billingAsyncResult = (BillingAsyncTaskUtil.BillingAsyncResult) object;
                        // Resumes applying the effect on the server for the purchase carried in
                        // the async result.
                        mainIabHelper.continueApplyEffectToServer(billingAsyncResult.getPurchase());
            			return;
            		}
            	});
            }

            alertDialogBuilder.setCancelable(false);

            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
    	} catch (Exception ex) {
          LogUtil.e(this, "showApplyEffectErrorDialog Exception : " + ex.getMessage());
    	}
    }

	/***
	 * AlertDialog表示中か判定
	 */
    private boolean isAlertDialogShowing() {
        // A dialog created by this class and still on screen counts as showing. A dismissed dialog
        // returns false from isShowing, so the stale reference does not block the next one.
        if(mAlertDialog != null && true ==mAlertDialog.isShowing()){
            return true;
        }else if( MainActivity.mIsOnPause ){
            return true;
        }else{
            return false;
        }
    }
}
