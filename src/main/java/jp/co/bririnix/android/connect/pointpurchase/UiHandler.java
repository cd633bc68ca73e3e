/*
 * Passes every message delivered to this Handler to the activity's showDialogMessage, so the
 * dialog is built and shown by the activity.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.os.Handler;
import android.os.Message;

final class UiHandler extends Handler
{
  private PointPurchaseActivity activity;

  UiHandler(PointPurchaseActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message message)
  {
	  this.activity.showDialogMessage(message);
  }
}
