/*
 * Base for objects that receive billing callbacks for one activity and launch purchase screens
 * from it. The constructor looks up the activity's startIntentSender method once by reflection.
 * startIntentSender then either invokes that method or, when it is absent, sends the PendingIntent
 * directly. Purchase events are posted to the given Handler, so they run on that handler's thread.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

/**
 * Base class for purchase observers. Subclass this and override
 * {@link #onBillingSupported(boolean)},
 * {@link #onRequestPurchaseResponse(RequestPurchaseTask, BillingResult)} and
 * {@link #onPurchaseStateChange(PurchaseState, String, String)} to receive
 * purchase state changes.
 */
public abstract class PurchaseObserver
{
    /**
     * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), used for
     * the reflective lookup.
     */
    private static final Class[] sendArgTypes = new Class[]
    { IntentSender.class, Intent.class, int.class, int.class, int.class };

    private final Handler handler;
    private final Activity activity;
    private Method startIntentSenderMethod;
    /**
     * One argument array reused by every startIntentSender call rather than allocated each time.
     */
    private Object[] args = new Object[5];

    public PurchaseObserver(Activity activity, Handler handler)
    {
        this.activity = activity;
        this.handler = handler;
        try
        {
            // A missing or inaccessible method leaves the field null, which makes
            // startIntentSender use the PendingIntent fallback.
            startIntentSenderMethod = this.activity.getClass().getMethod("startIntentSender", sendArgTypes);
        }
        catch (SecurityException ex)
        {
            startIntentSenderMethod = null;
        }
        catch (NoSuchMethodException e)
        {
            startIntentSenderMethod = null;
        }
    }

    final void postPurchaseEvent(final PurchaseState state, final String productId, final int quantity, final long purchaseTime, final String developerPayload)
    {
        // Wraps the event in a PurchaseEventTask and posts it, so it runs later on the handler's
        // thread rather than in the caller.
        handler.post(new PurchaseEventTask(this ,state, productId, quantity, purchaseTime, developerPayload));
    }

    final void startIntentSender(PendingIntent pendingIntent, Intent intent)
    {
        if (startIntentSenderMethod != null)
        {
            try
            {
                // This implements the method call:
                // activity.startIntentSender(pendingIntent.getIntentSender(),
                // intent, 0, 0, 0);
                args[0] = pendingIntent.getIntentSender();
                args[1] = intent;
                // The flags mask, flag values and extra flags are all zero.
                args[2] = Integer.valueOf(0);
                args[3] = Integer.valueOf(0);
                args[4] = Integer.valueOf(0);
                // Any failure from the reflective call is caught and dropped, so no purchase
                // screen appears and the caller is not told.
                startIntentSenderMethod.invoke(activity, args);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // startIntentSender is not available, so send the pending intent directly.
            try
            {
                // Request code 0; a cancelled PendingIntent is caught and ignored.
                pendingIntent.send(activity, 0 /* code */, intent);
            }
            catch (PendingIntent.CanceledException e)
            {
            }
        }
    }

    /**
     * Called when the status of a purchased item changes.
     *
     * @param state the purchase state of the item
     * @param productId the product ID of the purchased item
     */
    public abstract void onPurchaseStateChange(PurchaseState state, String productId, String developerPayload);

    /**
     * Called in response to a purchase request.
     *
     * @param request the purchase request
     * @param responseCode the result of the purchase request
     */
    public abstract void onRequestPurchaseResponse(RequestPurchaseTask request, BillingResult responseCode);

    /**
     * Called in response to a billing support check.
     *
     * @param supported true if in-app billing is supported.
     */
    public abstract void onBillingSupported(boolean supported);
}
