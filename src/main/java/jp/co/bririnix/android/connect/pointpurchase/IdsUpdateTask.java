/*
 * Merges a snapshot of owned ids into the activity's shared set and hands that set to the item
 * adapter.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import java.util.Set;

final class IdsUpdateTask
  implements Runnable
{
  private PointPurchaseActivity activity;
  private final Set ownedIds;

  IdsUpdateTask(PointPurchaseActivity activity, Set ownedIds)
  {
    this.activity = activity;
    this.ownedIds = ownedIds;
  }

  @Override
  public final void run()
  {
    this.activity.ownedIds.addAll(this.ownedIds);
    // The activity's own set is passed, and the adapter stores the reference, so later additions
    // to it also affect which rows are disabled.
    this.activity.itemAdapter.setDisabledIds(this.activity.ownedIds);
  }
}
