package jp.co.bririnix.android.connect.pointpurchase;

public final class PurchaseInfo
{
  public String token;
  public PurchaseState state;
  public String productId;
  public String orderId;
  public String payload;
  public long requestId;

  public PurchaseInfo(PurchaseState state, String productId, String orderId, String token, long requestId, String payload)
  {
    this.state = state;
    this.productId = productId;
    this.orderId = orderId;
    this.token = token;
    this.requestId = requestId;
    this.payload = payload;
  }
}
