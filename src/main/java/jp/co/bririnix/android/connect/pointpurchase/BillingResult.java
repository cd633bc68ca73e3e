/*
 * Billing response codes, where each constant's ordinal is its numeric code.
 */
package jp.co.bririnix.android.connect.pointpurchase;

public enum BillingResult {
  RESULT_OK,
  RESULT_USER_CANCELED,
  RESULT_SERVICE_UNAVAILABLE,
  RESULT_BILLING_UNAVAILABLE,
  RESULT_ITEM_UNAVAILABLE,
  RESULT_DEVELOPER_ERROR,
  RESULT_ERROR;

  public static BillingResult fromCode(int code) {
    BillingResult[] results = values();
    // The code is used directly as an array index, so 1 gives RESULT_USER_CANCELED, while -1, or 7
    // and above, fall back to RESULT_ERROR.
    return (code < 0) || (code >= results.length) ? RESULT_ERROR : results[code];
  }
}
