/*
 * Records a purchase change in PurchaseDatabase on the calling thread, closes the database, then
 * passes the result to the registered observer if one exists.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.Context;

final class PostPurchaseTask
  implements Runnable
{
  private final Context context;
  private final PurchaseState state;
  private final long purchaseTime;
  private final String productId;
  private final String orderId;
  private final String payload;

  PostPurchaseTask(Context context, String productId, String orderId, PurchaseState state, long purchaseTime, String payload)
  {
    this.context = context;
    this.productId = productId;
    this.orderId = orderId;
    this.state = state;
    this.purchaseTime = purchaseTime;
    this.payload = payload;
  }

  @Override
  public final void run()
  {
    PurchaseDatabase database = new PurchaseDatabase(this.context);
    // The number of rows updated is passed on to the observer as its count argument.
    int count = database.updatePurchase(this.productId, this.orderId, this.state, this.purchaseTime, this.payload);
    database.close();
    // The null check and the call happen under a single lock on the registry class, so the
    // observer that was checked is the one that gets called.
    synchronized (PurchaseObserverRegistry.class)
    {
      if (PurchaseObserverRegistry.observer != null)
        PurchaseObserverRegistry.observer.postPurchaseEvent(this.state, this.productId, count, this.purchaseTime, this.payload);
      return;
    }
  }
}
