/*
 * Plain mutable record of one purchase notification: its state, product and order ids,
 * notification id, purchase time and developer payload, set through the constructor and left
 * public.
 */
package jp.co.bririnix.android.connect.pointpurchase;

public final class PurchaseInfo
{
  public String notificationId;
  public PurchaseState state;
  public String productId;
  public String orderId;
  public String payload;
  public long purchaseTime;

  public PurchaseInfo(PurchaseState state, String productId, String orderId, String notificationId, long purchaseTime, String payload)
  {
    this.state = state;
    this.productId = productId;
    this.orderId = orderId;
    this.notificationId = notificationId;
    this.purchaseTime = purchaseTime;
    this.payload = payload;
  }
}
