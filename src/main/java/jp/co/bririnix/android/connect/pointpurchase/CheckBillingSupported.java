/*
 * Asks the billing service whether billing is supported and passes the yes/no answer straight to
 * the observer. It returns the no-request id, so nothing waits for a later response.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.os.Bundle;
import android.os.RemoteException;

final class CheckBillingSupported extends BillingRequest
{
  CheckBillingSupported(PtBillServ service)
  {
    super(service, -1);
  }

  @Override
  protected final long run() throws RemoteException
  {
    Bundle response = PtBillServ.marketBillingService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
    PurchaseObserverRegistry.onBillingSupported(response.getInt("RESPONSE_CODE") == BillingResult.RESULT_OK.ordinal());
    return RequestConstants.NO_REQUEST_ID;
  }
}
