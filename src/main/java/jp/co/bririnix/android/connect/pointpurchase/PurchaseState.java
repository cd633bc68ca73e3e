/*
 * Purchase outcomes, where each constant's ordinal is its numeric code.
 */
package jp.co.bririnix.android.connect.pointpurchase;

public enum PurchaseState
{
  PURCHASED, CANCELED, REFUNDED;

  public static PurchaseState fromCode(int code) {
    PurchaseState[] states = values();
    // 0 gives PURCHASED and 2 gives REFUNDED; any code outside 0 to 2 becomes CANCELED.
    return (code < 0) || (code >= states.length) ? CANCELED : states[code];
  }
}
