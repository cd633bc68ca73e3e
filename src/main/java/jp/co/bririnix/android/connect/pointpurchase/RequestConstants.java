/*
 * Holds the sentinel request id, -1, returned when the billing service gives no request to track.
 */
package jp.co.bririnix.android.connect.pointpurchase;

public final class RequestConstants
{
  public static long NO_REQUEST_ID = -1L;
}
