/*
 * Runnable that calls the activity's runFlow on whichever thread or handler it is posted to.
 */
package jp.co.bririnix.android.connect.pointpurchase;

final class ActivityTask
  implements Runnable
{
  private PointPurchaseActivity activity;

  ActivityTask(PointPurchaseActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
	  this.activity.runFlow();
  }
}
