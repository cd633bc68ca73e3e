/*
 * Routes every message delivered to this Handler to the activity's handleActivityMessage, so the
 * activity holds all of the message-handling logic.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler
{
  private PointPurchaseActivity activity;

  ActivityHandler(PointPurchaseActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message message)
  {
	  this.activity.handleActivityMessage(message);
  }
}
