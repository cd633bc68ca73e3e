package jp.co.bririnix.android.connect.pointpurchase;

import java.util.Set;

final class IdsUpdateTask
  implements Runnable
{
  private PointPurchaseActivity activity;
  private final Set ids;

  IdsUpdateTask(PointPurchaseActivity activity, Set ids)
  {
    this.activity = activity;
    this.ids = ids;
  }

  @Override
  public final void run()
  {
    this.activity.ids.addAll(this.ids);
    this.activity.itemAdapter.setDisabledIds(this.activity.ids);
  }
}
