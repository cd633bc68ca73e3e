/*
 * Runs the market billing flow: requests queue while the market service binds and run once it
 * connects, and their asynchronous results come back as intents handled in onStart. Most state is
 * static, so every instance shares the connection, the pending queue, the request map, the last
 * verified signed data and signature, and the notification ids, and these survive between starts.
 * Attaching a browser or a point purchase activity chooses the PurchaseManager to use. Each
 * verified purchase goes to a PostPurchaseTask on its own thread, and its notification ids are
 * kept for a later confirmNotifications call.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.moecurenet.R;

public class PtBillServ extends Service implements ServiceConnection 
{
	/** 購入状態変更フラグ. */
	private static boolean flagPurchaseStateChange = false;

    /**
     * Set in onServiceConnected and cleared to null in onServiceDisconnected.
     */
    static IMarketBillingService marketBillingService;
    /**
     * Requests waiting for a connection, drained in FIFO order by onServiceConnected. requestsById
     * maps a request id to its request until the RESPONSE_CODE intent for that id removes it;
     * lookups use a boxed Long, so entries must be stored under Long keys to match.
     */
    static LinkedList pendingRequests = new LinkedList();
    static HashMap requestsById = new HashMap();
    private static int startId;
    private static String signedData;
    private static String signature;
    /**
     * Notification ids from the last verified purchase list that carried any; null before that and
     * after reset().
     */
    private static String[] notificationIds = null;
    /**
     * Written only through setNonce and read only through getNonce.
     */
    private static long nonce = 0;
    private static final String[] testIds = {"12345","67890"};
    PurchaseManager purchaseManager;
	//購入情報取得中フラグ
	private static boolean connectFlag = false;
    PointPurchaseActivity pointPurchaseActivity;
    BrowserActivity browserActivity;
    
    public static void setNonce(long requestNonce)
    {
        nonce = requestNonce;
    }

    /**
     * Checks the signed data against the app's public key resource. A null result from
     * Security.verifyPurchase drops the whole notification and leaves the stored signed data,
     * signature and notification ids as they were.
     */
    private void purchaseStateChanged(int startId, String signedData, String signature)
    {
    	final String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
		final String message2 = "base64EncodedPublicKey=" + base64EncodedPublicKey;
        ArrayList purchases = Security.verifyPurchase(signedData, signature, base64EncodedPublicKey);

        final String message2_0 = "bfr purchaseStateChanged : " + "signedData -> " + this.signedData;
        final String message2_1 = "bfr purchaseStateChanged : " + "signature  -> " + this.signature;

        if (purchases != null)
        {
            // The signed data and signature are kept only after verification succeeds, for
            // getSignedData and getSignature.
            this.signedData = signedData;
            this.signature = signature;

            final String message3 = "----mFlagPurchaesStateChange " + flagPurchaseStateChange;
            final String message2_2 = "aft purchaseStateChanged : " + "signedData -> " + this.signedData;
            final String message2_3 = "aft purchaseStateChanged : " + "signature  -> " + this.signature;

            ArrayList notifyList = new ArrayList();
            Iterator it = purchases.iterator();
            while (it.hasNext())
            {
                PurchaseInfo info = (PurchaseInfo) it.next();

                if (info.notificationId != null)
                {
                    notifyList.add(info.notificationId);
                }
                
            	PurchaseState purchaseState  = info.state; //購入状態
            	String orderId  = info.orderId;                    //註文id
            	String productId  = info.productId;            //productId
            	long purchaseTime  = info.purchaseTime;            //purchaseTime
            	String developerPayload  = info.payload;  //DeveloperPayload

                // Each purchase gets its own thread, so several purchases in one notification are
                // handled concurrently and in no set order.
                new Thread(
                		new PostPurchaseTask(
                				this, 
                				productId, 
                				orderId, 
                				purchaseState, 
                				purchaseTime, 
                				developerPayload)).start();
            }

            // The start id and ids are replaced only when at least one purchase carried a
            // notification id; otherwise the previous values remain.
            if (!notifyList.isEmpty())
            {
                this.startId = startId;
                notificationIds = (String[]) notifyList.toArray(new String[notifyList.size()]);
            }
        }
    }

    /**
     * Binds to the billing service in the market package with auto-create. Returns true once
     * bindService accepts, before onServiceConnected has run, and false when the bind is refused
     * or a SecurityException is thrown.
     */
    final boolean bindMarketService()
    {
        try
        {
        	Intent serviceIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
            if (bindService(serviceIntent, this, Context.BIND_AUTO_CREATE))
            {
                return true;
            }
        }
        catch (SecurityException e)
        {
        }
        return false;
    }

    /**
     * Attaches ctx as this service's base context, so Context methods such as bindService and
     * getString work through it.
     */
    public final void attachContext(Context ctx) 
    {
        attachBaseContext(ctx);
    }

    /**
     * Clears the purchase screen reference and takes the browser's PurchaseManager, so only one
     * screen is attached at a time.
     */
    public final void attachBrowser(BrowserActivity activity)
    {
    	//ブラウザ画面に切り替え
    	this.pointPurchaseActivity = null;
    	this.browserActivity = activity;

		//オブザーバ切り替え
		this.purchaseManager = this.browserActivity.getPurchaseManager();
    }

    /**
     * The mirror of attachBrowser: clears the browser reference and takes the purchase screen's
     * PurchaseManager.
     */
    public final void attachPointPurchase(PointPurchaseActivity activity)
    {
    	//購入画面に切り替え
    	this.browserActivity = null;
    	this.pointPurchaseActivity = activity;

		//オブザーバ切り替え
		this.purchaseManager = this.pointPurchaseActivity.getPurchaseManager();
    }

    public final boolean checkBillingSupported()
    {
        return new CheckBillingSupported(this).runRequest();
    }

    public final boolean requestPurchase(String productId, String developerPayload)
    {
        return new RequestPurchaseTask(this, productId, developerPayload).runRequest();
    }

    public static String getSignedData()
    {
        return signedData;
    }

    public static String getSignature()
    {
        return signature;
    }

    /**
     * Copies the stored ids and sends one confirmation for them under the saved start id.
     * notificationIds must be non-null here, which holds only after a verified purchase with
     * notification ids and before reset().
     */
    public final boolean confirmNotifications()
    {
        final String[] ids = new String[notificationIds.length];
        for (int i = 0; i < ids.length; ++i)
        {
            ids[i] = notificationIds[i];
        }
        return new ConfirmNotifications(this, startId, ids).runRequest();
    }

    /**
     * Clears all static billing state, connectFlag included, so the next IN_APP_NOTIFY can fetch
     * purchase information again.
     */
    public static void reset()
    {
        signedData = null;
        signature = null;
        startId = -1;
        notificationIds = null;
		connectFlag = false;
		flagPurchaseStateChange = false;
    }

    /**
     * Unbinding when not bound throws IllegalArgumentException, which is caught so the call can be
     * repeated.
     */
    public final void unbindMarketService()
    {
        try
        {
            unbindService(this);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

	/**
	 * Reopens the gate in onStart that allows GetPurchaseInformation to run; until then later
	 * notifications are ignored.
	 */
	public static void resetConnectFlag() 
	{
		connectFlag = false;
	}


	/**
	 * Returns null, so clients cannot bind to this service; it is driven only by start intents and
	 * direct calls.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
        // Drains pending requests in queue order. A request that fails to run stays at the head,
        // the service is rebound and the loop ends, so it and later requests wait for the next
        // connection. After a full drain, stopSelf with the highest start id seen stops the
        // service only if no newer start has arrived; for example, start ids 3, 7 and 5 all
        // succeeding give stopSelf(7).
        int maxStartId = -1;
        marketBillingService = IMarketBillingService.Stub.asInterface(service);

        while (true)
        {
            BillingRequest request = (BillingRequest) pendingRequests.peek();
            if (request == null)
            {
                break;
            }

            if (request.runIfConnected())
            {
                pendingRequests.remove();
                if (maxStartId < request.getStartId())
                {
                    maxStartId = request.getStartId();
                }
            }
            else
            {
                bindMarketService();
                return;
            }
        }
        if (maxStartId >= 0)
        {
            stopSelf(maxStartId);
        }
	}

	/**
	 * Zero when no ids are stored.
	 */
	public static int getNotificationCount()
	{
		return notificationIds != null ? notificationIds.length : 0;
	}

	public static long getNonce()
	{
		return nonce;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		marketBillingService = null;
	}


	@Override
	public void onStart(Intent intent, int startId) 
	{
        try
        {
            // Dispatches each start intent by its action; any exception is caught and dropped.
            final String action = intent.getAction();
            if ("jp.co.bririnix.android.connect.pointpurchase.CONFIRM_NOTIFICATION".equals(action))
            {
                String[] notifyIds = intent.getStringArrayExtra("notification_id");
                new ConfirmNotifications(this, startId, notifyIds).runRequest();
            }
            else if ("jp.co.bririnix.android.connect.pointpurchase.GET_PURCHASE_INFORMATION".equals(action))
            {
                String notifyId = intent.getStringExtra("notification_id");
                String[] notifyIds = new String[]{notifyId};
            	// connectFlag lets only one GetPurchaseInformation run until reset() or
            	// resetConnectFlag() clears it. Notifications that arrive in the meantime are
            	// dropped, not queued.
            	if(!connectFlag)
            	{
            		connectFlag = true;
                	new GetPurchaseInformation(this, startId, notifyIds).runRequest();
            	}
            }
            else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
            {
                final String signedData = intent.getStringExtra("inapp_signed_data");
                final String signature = intent.getStringExtra("inapp_signature");
                purchaseStateChanged(startId, signedData, signature);
            }
            else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
            {
                long requestId = intent.getLongExtra("request_id", -1);
                int responseCodeIndex = intent.getIntExtra("response_code", BillingResult.RESULT_ERROR.ordinal());
                BillingResult responseCode = BillingResult.fromCode(responseCodeIndex);
                // An unknown id is ignored, and the entry is removed either way, so each response
                // code reaches its request at most once.
                BillingRequest request = (BillingRequest) requestsById.get(requestId);
                if (request != null)
                {
                    request.responseCodeReceived(responseCode);
                }
                requestsById.remove(requestId);
            }
            else if ("jp.co.bririnix.android.connect.pointpurchase.NOTIFIED_PURCHASE".equals(action))
            {
                String notifyId = intent.getStringExtra("notification_id");
            }
        }
        catch (Exception e)
        {
        }

		
	}    
}
