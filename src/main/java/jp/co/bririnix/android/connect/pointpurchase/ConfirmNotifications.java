/*
 * Confirms delivered purchase notifications by their ids. The returned request id, or
 * NO_REQUEST_ID when the response has none, lets BillingRequest match the later response.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotifications extends BillingRequest
{
  private final String[] notifyIds;

  ConfirmNotifications(PtBillServ service, int startId, String[] notifyIds)
  {
    super(service, startId);
    this.notifyIds = notifyIds;
  }

  @Override
  protected final long run() throws RemoteException
  {
    Bundle bundle = makeRequestBundle("CONFIRM_NOTIFICATIONS");
    bundle.putStringArray("NOTIFY_IDS", this.notifyIds);
    Bundle response = PtBillServ.marketBillingService.sendBillingRequest(bundle);
    return response.getLong("REQUEST_ID", RequestConstants.NO_REQUEST_ID);
  }
}
