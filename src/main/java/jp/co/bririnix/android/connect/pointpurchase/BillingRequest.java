/*
 * Base of the requests sent to the market billing service. Subclasses build a bundle with
 * makeRequestBundle and send it in run. runRequest sends at once when the shared binding exists;
 * otherwise it binds and queues the request in PtBillServ.pendingRequests. A request id of zero or
 * more is stored in requestsById so the later response can be matched back to this request.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.os.Bundle;
import android.os.RemoteException;

// マーケットへの課金リクエスト
abstract class BillingRequest
{
  private final PtBillServ service;
  private final int startId;

  BillingRequest(PtBillServ service, int startId)
  {
    this.service = service;
    this.startId = startId;
  }

  int getStartId()
  {
    return this.startId;
  }

  // 接続済みならすぐ送信、未接続ならキューに入れてバインドする
  public boolean runRequest()
  {
    if (PtBillServ.marketBillingService != null)
      return runIfConnected();
    if (this.service.bindMarketService())
    {
      PtBillServ.pendingRequests.add(this);
      return true;
    }
    return false;
  }

  boolean runIfConnected()
  {
    if (PtBillServ.marketBillingService == null)
      return false;
    try
    {
      long requestId = run();
      if (requestId >= 0)
        PtBillServ.requestsById.put(requestId, this);
      return true;
    }
    catch (RemoteException e)
    {
      // A remote failure drops the shared binding, so the next runRequest binds again instead of
      // reusing it.
      PtBillServ.marketBillingService = null;
      return false;
    }
  }

  // リクエストを送信し、リクエストIDを返す
  protected abstract long run() throws RemoteException;

  protected void responseCodeReceived(BillingResult result)
  {
  }

  protected Bundle makeRequestBundle(String method)
  {
    Bundle bundle = new Bundle();
    bundle.putString("BILLING_REQUEST", method);
    bundle.putInt("API_VERSION", 1);
    bundle.putString("PACKAGE_NAME", this.service.getPackageName());
    return bundle;
  }
}
