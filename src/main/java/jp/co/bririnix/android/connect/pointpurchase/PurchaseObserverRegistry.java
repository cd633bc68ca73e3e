/*
 * Holds the single current PurchaseObserver in a static field and forwards purchase screen
 * launches, purchase responses and billing support results to it. Every forward does nothing while
 * no observer is set.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * 購入オブザーバ管理.
 */
public class PurchaseObserverRegistry 
{

	static PurchaseObserver observer;

	/**
	 * クリア.
	 */
	public static synchronized void clearObserver()
	{
		observer = null;
	}

	/**
	 * リクエスト送信.
	 */
	public static void startIntentSender(PendingIntent pendingIntent, Intent intent)
	{
		if (observer != null) 
		{
			observer.startIntentSender(pendingIntent, intent);
		}
	}

	/**
	 * オブザーバ格納.
	 */
	public static synchronized void setObserver(PurchaseObserver newObserver)
	{
		// Replaces any previous observer, so only the one set last receives calls.
		observer = newObserver;
	}

	/**
	 * レスポンス受信.
	 */
	public static void onRequestPurchaseResponse(RequestPurchaseTask request, BillingResult responseCode) 
	{
		if (observer != null) 
		{
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * 課金サポート可否通知.
	 */
	public static void onBillingSupported(boolean supported) 
	{
		if (observer != null) 
		{
			observer.onBillingSupported(supported);
		}
	}
}
