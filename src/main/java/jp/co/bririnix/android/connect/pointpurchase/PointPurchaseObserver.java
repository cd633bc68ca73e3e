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
        final String message = "supported: " + supported;

        if (supported)
        {
            //課金購入サービスが使用可能な場合
            PointPurchaseActivity.access$100(activity);
            PointPurchaseActivity.access$700();
        }
    }

    @Override
    public final void onPurchaseStateChange2(PurchaseState state, String itemId, String date)
    {
        final String message = "PointPurchase " + "onPurchaseStateChange() itemId: " + itemId + "::" + state;

        if (date == null)
        {
            PointPurchaseActivity.access$000(itemId, state.toString());
        }
        else
        {
            PointPurchaseActivity.access$000(itemId, state + "\n\t" + date);
        }

        activity.purchaseResult = state;
        PointPurchaseActivity.access$400(activity);

        if (state == PurchaseState.PURCHASED)
        {
            activity.ids.add(itemId);
        }
        activity.itemAdapter.setPurchasedItems(activity.ids);
        activity.historyCursor.requery();
    }

    @Override
    public final void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode)
    {
        final String message3 = request.productId + ": " + responseCode;
		final String message = "PointPurchaseActivity -> [onRequestPurchaseResponse]" + message3;

        if (responseCode == ResponseCode.RESULT_OK)
        {
            PointPurchaseActivity.access$000(request.productId, "sending purchase request");
        }
        else if (responseCode == ResponseCode.RESULT_USER_CANCELED)
        {
            PointPurchaseActivity.access$000(request.productId, "dismissed purchase dialog");
			//ダイアログを解除する
            PointPurchaseActivity.access$1000(activity);
        }
		else if (responseCode == ResponseCode.RESULT_ERROR)
		{
            PointPurchaseActivity.access$000(request.productId, "dismissed purchase dialog");
			//ダイアログを解除する
			PointPurchaseActivity.access$1000(activity);
		}
        else
        {
            PointPurchaseActivity.access$000(request.productId, "request purchase returned " + responseCode);
        }
    }
}
