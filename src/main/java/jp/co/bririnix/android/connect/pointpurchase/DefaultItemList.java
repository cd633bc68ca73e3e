/*
 * Builds the fallback list of purchase requests for the activity: three entries with ids 4, 7 and
 * 8, all sharing the same product id.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import java.util.ArrayList;

final class DefaultItemList extends ArrayList
{
  private PointPurchaseActivity activity;

  DefaultItemList(PointPurchaseActivity activity)
  {
    this.activity = activity;
    add(new PurchaseRequest(activity, "4", "bririnix_point_100"));
    add(new PurchaseRequest(activity, "7", "bririnix_point_100"));
    add(new PurchaseRequest(activity, "8", "bririnix_point_100"));
  }
}
