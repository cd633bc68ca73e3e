/*
 * Sends a REQUEST_PURCHASE call to the billing service for one item and queues a status update for
 * the current payment on the purchase manager. If the service returns a purchase intent, the task
 * starts the manager, queues status 3 and launches the intent. Otherwise it queues status 2 and
 * returns NO_REQUEST_ID.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import jp.co.bririnix.android.connect.BrowserActivity;

public final class RequestPurchaseTask extends BillingRequest
{
  public final String itemId;
  private String developerPayload;
  private PtBillServ service;

  public RequestPurchaseTask(PtBillServ service, String itemId, String developerPayload)
  {
    super(service, -1);
    this.service = service;
    this.itemId = itemId;
    this.developerPayload = developerPayload;
  }

  @Override
  protected final long run()
    throws RemoteException
  {
    Bundle bundle = makeRequestBundle("REQUEST_PURCHASE");
    bundle.putString("ITEM_ID", this.itemId);
    // The payload key is left out of the bundle entirely when no payload was given.
    if (this.developerPayload != null)
      bundle.putString("DEVELOPER_PAYLOAD", this.developerPayload);
    Bundle response = PtBillServ.marketBillingService.sendBillingRequest(bundle);
    PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
    long requestId;
    // With no purchase intent the manager is not started here, because start is called only in the
    // other branch.
    if (pendingIntent == null)
    {
      // pointPurchaseActivity takes precedence, and if neither activity is set, nothing is queued.
      if (service.pointPurchaseActivity != null)
      {
        service.purchaseManager.enqueue(PointPurchaseActivity.getPaymentId(),"2");
      }
      else if (service.browserActivity != null)
      {
        service.purchaseManager.enqueue(BrowserActivity.getPaymentId(), "2");
      }
      requestId = RequestConstants.NO_REQUEST_ID;
    }
    else
    {
    	// start resets the scene but leaves the request log as it is, so the status 3 order queued
    	// next joins any orders already waiting.
    	service.purchaseManager.start();
        if (service.pointPurchaseActivity != null)
        {
        	service.purchaseManager.enqueue(PointPurchaseActivity.getPaymentId(),"3");
        }
        else if (service.browserActivity != null)
        {
        	service.purchaseManager.enqueue(BrowserActivity.getPaymentId(), "3");
        }
      PurchaseObserverRegistry.startIntentSender(pendingIntent, new Intent());
      // If the response has no REQUEST_ID, this falls back to NO_REQUEST_ID, the same value as the
      // no-intent branch.
      requestId = response.getLong("REQUEST_ID", RequestConstants.NO_REQUEST_ID);
    }
    return requestId;
  }

  @Override
  protected final void responseCodeReceived(BillingResult result)
  {
    PurchaseObserverRegistry.onRequestPurchaseResponse(this, result);
  }
}
