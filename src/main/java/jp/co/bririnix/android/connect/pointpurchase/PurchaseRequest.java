/*
 * Groups an item id and developer payload with the requesting PointPurchaseActivity. orderId
 * starts as null; the constructor never assigns it.
 */
package jp.co.bririnix.android.connect.pointpurchase;

/**
 * 購入リクエスト情報
 */
final class PurchaseRequest
{
	private PointPurchaseActivity activity;
    public String orderId;
    public String itemId;
    public String developerPayload;

	public PurchaseRequest(PointPurchaseActivity activity,
										String itemId,
										String developerPayload)
	{
		this.activity = activity;
		this.orderId = null;
		this.itemId = itemId;
		this.developerPayload = developerPayload;
	}	
}
