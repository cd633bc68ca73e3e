/*
 * Holds the details of a purchase change and, when run, reports the state, product id and payload
 * to the given observer's onPurchaseStateChange.
 */
package jp.co.bririnix.android.connect.pointpurchase;

final class PurchaseEventTask
  implements Runnable
{
  private PurchaseObserver observer;
  private final String productId;
  private final String payload;
  private final PurchaseState state;
  private final long purchaseTime;
  private final int quantity;

  PurchaseEventTask(PurchaseObserver observer, PurchaseState state, String productId, int quantity, long purchaseTime, String payload)
  {
    this.observer = observer;
    this.state = state;
    this.productId = productId;
    this.quantity = quantity;
    this.purchaseTime = purchaseTime;
    this.payload = payload;
  }

  @Override
  public final void run()
  {
    this.observer.onPurchaseStateChange(this.state, this.productId, this.payload);
  }
}
