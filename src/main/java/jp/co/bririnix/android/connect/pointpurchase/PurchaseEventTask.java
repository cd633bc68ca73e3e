package jp.co.bririnix.android.connect.pointpurchase;

final class PurchaseEventTask
  implements Runnable
{
  private PurchaseObserver observer;
  private final String orderId;
  private final String payload;
  private final PurchaseState state;
  private final long requestId;
  private final int code;

  PurchaseEventTask(PurchaseObserver observer, PurchaseState state, String orderId, int code, long requestId, String payload)
  {
    this.observer = observer;
    this.state = state;
    this.orderId = orderId;
    this.code = code;
    this.requestId = requestId;
    this.payload = payload;
  }

  @Override
  public final void run()
  {
    this.observer.onPurchaseStateChange2(this.state, this.orderId, this.payload);
  }
}
