/*
 * Relays billing callbacks to the browser screen. A state change is logged and stored on the
 * activity. When an item is purchased, it also shows a completion alert that the purchase dialog
 * waits to see closed. Purchase request responses are only logged, and a positive support check is
 * recorded.
 */
package jp.co.bririnix.android.connect;

import android.os.Handler;

import jp.co.bririnix.android.connect.pointpurchase.BillingResult;
import jp.co.bririnix.android.connect.pointpurchase.RequestPurchaseTask;
import jp.co.bririnix.android.connect.pointpurchase.PurchaseState;
import jp.co.bririnix.moecurenet.R;

final class BrowserPurchaseObserver extends jp.co.bririnix.android.connect.pointpurchase.PurchaseObserver {

	private BrowserActivity activity;
	
	public BrowserPurchaseObserver(BrowserActivity activity, Handler handler) {
		super(activity, handler);
		this.activity = activity;
	}

	@Override
	public final void onPurchaseStateChange(PurchaseState purchaseState, String itemId, String developerPayload) {
		// When a payload is present, it is logged on its own indented line after the state.
		if (null == developerPayload) {
			BrowserActivity.logPurchaseStatus(itemId, purchaseState.toString());
		} else {
			BrowserActivity.logPurchaseStatus(itemId, purchaseState + "\n\t" + developerPayload);
		}

		// The state is stored before refreshPurchaseState runs, because that method reads it.
		activity.purchaseState = purchaseState;
		activity.refreshPurchaseState();

		if (purchaseState == PurchaseState.PURCHASED) {
			activity.purchaseDialog.showPurchaseAlert(activity, activity.getString(R.string.ComplateBillingNotice_1), activity.getString(R.string.PointPurchase_dialog_button_Go));
			// The dialog is marked as awaiting close after it is shown, so the close waits for a
			// button press.
			activity.purchaseDialog.markAwaitingClose();
			activity.onPurchaseCompleted();
		}
	}

	@Override
	public final void onRequestPurchaseResponse(RequestPurchaseTask request, BillingResult responseCode) {
		if (responseCode == BillingResult.RESULT_OK) {
			BrowserActivity.logPurchaseStatus(request.itemId, "sending purchase request");
		} else if (responseCode == BillingResult.RESULT_USER_CANCELED) {
			BrowserActivity.logPurchaseStatus(request.itemId, "dismissed purchase dialog");
		} else if(responseCode == BillingResult.RESULT_ERROR){
			BrowserActivity.logPurchaseStatus(request.itemId, "dismissed purchase dialog");
		} else {
			BrowserActivity.logPurchaseStatus(request.itemId, (new StringBuilder("request purchase returned ")).append(responseCode).toString());
		}
	}

    @Override
    public final void onBillingSupported(boolean supported) {
		// A false result changes nothing, so the support flag keeps whatever it held before.
		if (supported) {
			activity.onBillingAvailable();
			BrowserActivity.markBillingSupported();
		}
    }
}
