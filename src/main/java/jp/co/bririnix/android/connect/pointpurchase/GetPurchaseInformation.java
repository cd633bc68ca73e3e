/*
 * Requests purchase details for the given notification ids. Each run draws a fresh random nonce,
 * stores it with PtBillServ.setNonce and sends the same value in the bundle. PtBillServ therefore
 * always holds the nonce of the most recent request. The returned request id is recorded by
 * BillingRequest when it is zero or more.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.os.Bundle;
import android.os.RemoteException;

import java.security.SecureRandom;

final class GetPurchaseInformation extends BillingRequest
{
  private static final SecureRandom random = new SecureRandom();
  private final String[] notifyIds;

  GetPurchaseInformation(PtBillServ service, int startId, String[] notifyIds)
  {
    super(service, startId);
    this.notifyIds = notifyIds;
  }

  @Override
  protected final long run() throws RemoteException
  {
    long nonce = random.nextLong();
    PtBillServ.setNonce(nonce);
    Bundle bundle = makeRequestBundle("GET_PURCHASE_INFORMATION");
    bundle.putLong("NONCE", nonce);
    bundle.putStringArray("NOTIFY_IDS", this.notifyIds);
    Bundle response = PtBillServ.marketBillingService.sendBillingRequest(bundle);
    return response.getLong("REQUEST_ID", RequestConstants.NO_REQUEST_ID);
  }
}
