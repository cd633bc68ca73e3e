/*
 * Forwards the three billing broadcasts to PtBillServ as explicit service intents, copying only
 * the extras each one needs, so the billing work runs in the service rather than in the receiver.
 * Any other action is ignored.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PtBillRecv extends BroadcastReceiver 
{
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
        {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");

            Intent intent2 = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            intent2.setClass(context, PtBillServ.class);
            intent2.putExtra("inapp_signed_data", signedData);
            intent2.putExtra("inapp_signature",   signature);
            context.startService(intent2);
        }
        else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
        {
            String notifyId = intent.getStringExtra("notification_id");
            // IN_APP_NOTIFY is renamed to the service's own GET_PURCHASE_INFORMATION action, which
            // the service answers by fetching purchase details for this single notification id.
            Intent intent2 = new Intent("jp.co.bririnix.android.connect.pointpurchase.GET_PURCHASE_INFORMATION");
            intent2.setClass(context, PtBillServ.class);
            intent2.putExtra("notification_id", notifyId);
            context.startService(intent2);
        }
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
        {
            // A missing request id becomes -1 and a missing response code becomes the ordinal of
            // RESULT_ERROR, the same defaults the service applies when it reads them again.
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code", BillingResult.RESULT_ERROR.ordinal());

            Intent intent2 = new Intent("com.android.vending.billing.RESPONSE_CODE");
            intent2.setClass(context, PtBillServ.class);
            intent2.putExtra("request_id", requestId);
            intent2.putExtra("response_code", responseCodeIndex);
            context.startService(intent2);
        }
    }
}
