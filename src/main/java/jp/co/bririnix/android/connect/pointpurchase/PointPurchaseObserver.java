/*
 * Handles billing callbacks for a PointPurchaseActivity by logging each event and updating that
 * activity directly: its purchase result, owned item ids, item adapter and history cursor. The
 * activity also goes to the base observer, which launches purchase intents from it.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.os.Handler;

final class PointPurchaseObserver extends PurchaseObserver
{
    private PointPurchaseActivity activity;

    public PointPurchaseObserver(PointPurchaseActivity activity, Handler handler)
    {
        super(activity, handler);
        this.activity = activity;
    }

    @Override
    public final void onBillingSupported(boolean supported)
    {
        // When billing is unsupported nothing happens here; the activity is neither notified nor
        // marked.
        if (supported)
        {
            //課金購入サービスが使用可能な場合
            activity.onBillingAvailable();
            PointPurchaseActivity.markBillingSupported();
        }
    }

    @Override
    public final void onPurchaseStateChange(PurchaseState state, String itemId, String developerPayload)
    {
        if (developerPayload == null)
        {
            PointPurchaseActivity.logPurchaseStatus(itemId, state.toString());
        }
        else
        {
            PointPurchaseActivity.logPurchaseStatus(itemId, state + "\n\t" + developerPayload);
        }

        activity.purchaseResult = state;
        activity.refreshPurchaseState();

        // Only a PURCHASED state adds the item to ownedIds. Every state still refreshes the
        // disabled ids and requeries the history, so both reflect the current owned set after each
        // change.
        if (state == PurchaseState.PURCHASED)
        {
            activity.ownedIds.add(itemId);
        }
        activity.itemAdapter.setDisabledIds(activity.ownedIds);
        activity.historyCursor.requery();
    }

    @Override
    public final void onRequestPurchaseResponse(RequestPurchaseTask request, BillingResult responseCode)
    {
        // User cancellation and an error response both log and close the current dialog. RESULT_OK
        // and any other code only log.
        if (responseCode == BillingResult.RESULT_OK)
        {
            PointPurchaseActivity.logPurchaseStatus(request.itemId, "sending purchase request");
        }
        else if (responseCode == BillingResult.RESULT_USER_CANCELED)
        {
            PointPurchaseActivity.logPurchaseStatus(request.itemId, "dismissed purchase dialog");
			//ダイアログを解除する
            activity.dismissDialog();
        }
		else if (responseCode == BillingResult.RESULT_ERROR)
		{
            PointPurchaseActivity.logPurchaseStatus(request.itemId, "dismissed purchase dialog");
			//ダイアログを解除する
			activity.dismissDialog();
		}
        else
        {
            PointPurchaseActivity.logPurchaseStatus(request.itemId, "request purchase returned " + responseCode);
        }
    }
}
