/*
 * Follows billing messages between the market and PtBillServ, through MarketStandIn, which records
 * every request Bundle sent to it. Broadcasts go to PtBillRecv, and the service it starts is then
 * created and started by hand, because the test host does not start services by itself. PtBillServ
 * keeps its nonce, its pending queue and its requests by id in static fields, so setUp empties
 * them first; a leftover entry would change every size the tests assert. The tests check the order
 * of billing support check, notify, purchase information, response code and purchase state, the
 * queuing of a request until the binding is made, and how codes outside their range are read.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.bririnix.android.connect.BrowserActivity;
import standin.AppTestRunner;
import standin.MarketStandIn;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class BillingMessagesTest {

    private Application app;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PtBillServ.reset();
        // Dropping the stored market service makes the service bind again, so each test starts
        // unbound.
        PtBillServ.marketBillingService = null;
        PtBillServ.pendingRequests.clear();
        PtBillServ.requestsById.clear();
        StandInServer.start();
        MarketStandIn.install(app);
    }

    /** The market's broadcast goes to PtBillRecv; the service it asks for is started as the host would. */
    private void broadcast(Intent intent) {
        // Each broadcast gets a new start id, 1, 2, 3 and so on, as a host would give one to each
        // start of a service.
        deliver(app, intent, ++startId);
    }

    /**
     * Clearing the started services first makes getNextStartedService return the one this
     * broadcast asked for. If the broadcast started nothing, started is null and buildService gets
     * no intent.
     */
    static void deliver(Application app, Intent intent, int startId) {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PtBillServ.class, started).create().startCommand(0, startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks out, in the order they arrived, the requests whose BILLING_REQUEST names the given
     * method.
     */
    static List<Bundle> received(String method) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle request : MarketStandIn.received()) {
            if (method.equals(request.getString("BILLING_REQUEST"))) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void marketMessagesReachTheBillingService() throws Exception {
        // Setting up BrowserActivity makes the one CHECK_BILLING_SUPPORTED request that the next
        // assertion expects.
        Robolectric.buildActivity(BrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("CHECK_BILLING_SUPPORTED").size());

        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        // Two notifications are delivered, yet only one GET_PURCHASE_INFORMATION, carrying n1
        // alone, is expected to go out.
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n2"));
        List<Bundle> asked = received("GET_PURCHASE_INFORMATION");
        assertEquals(1, asked.size());
        assertArrayEquals(new String[] {"n1"}, asked.get(0).getStringArray("NOTIFY_IDS"));
        // The request carries the nonce that PtBillServ holds at that moment, which is the value
        // the purchase data signed below must echo.
        assertEquals(PtBillServ.getNonce(), asked.get(0).getLong("NONCE"));
        assertEquals(1, PtBillServ.requestsById.size());

        // The one request waiting for a reply; its id is sent back with RESULT_OK, which has to
        // remove it from requestsById.
        long requestId = (Long) PtBillServ.requestsById.keySet().iterator().next();
        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
                .putExtra("response_code", BillingResult.RESULT_OK.ordinal()));
        assertTrue(PtBillServ.requestsById.isEmpty());

        // signed with the test's own key: the shipped key is the empty placeholder, so it is refused
        KeyPair keys = SecurityTest.newKeys();
        String data = SecurityTest.signedData(PtBillServ.getNonce());
        broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
                .putExtra("inapp_signature", SecurityTest.sign(data, keys.getPrivate())));
        // No signed data is kept, no notification is counted and no item is owned, so a refused
        // purchase leaves nothing behind.
        assertNull(PtBillServ.getSignedData());
        assertEquals(0, PtBillServ.getNotificationCount());
        assertTrue(new PurchaseDatabase(app).queryOwnedIds().isEmpty());
    }

    @Test
    public void requestWaitsForTheBindingAndRunsOnceBound() {
        // The service has been created but not yet bound to the market, so runRequest has to queue
        // the request rather than send it.
        PtBillServ service = Robolectric.buildService(PtBillServ.class).create().get();
        assertTrue(new ConfirmNotifications(service, 3, new String[] {"n1"}).runRequest());
        assertEquals(1, PtBillServ.pendingRequests.size());
        assertTrue(MarketStandIn.received().isEmpty());

        // Idling lets the binding finish; the pending queue is then sent and emptied, and the
        // request is tracked by its id until its response arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PtBillServ.pendingRequests.isEmpty());
        Bundle sent = received("CONFIRM_NOTIFICATIONS").get(0);
        assertEquals(1, sent.getInt("API_VERSION"));
        assertEquals(app.getPackageName(), sent.getString("PACKAGE_NAME"));
        assertArrayEquals(new String[] {"n1"}, sent.getStringArray("NOTIFY_IDS"));
        assertEquals(1, PtBillServ.requestsById.size());
    }

    @Test
    public void codesOutsideTheirRangeReadAsErrorAndCanceled() {
        // fromCode reads a code in range as the constant at that position, so 5 gives
        // DEVELOPER_ERROR, and a code outside the range, such as 7 or −1, gives RESULT_ERROR.
        // PurchaseState does the same, with CANCELED as its fallback.
        assertEquals(BillingResult.RESULT_DEVELOPER_ERROR, BillingResult.fromCode(5));
        assertEquals(BillingResult.RESULT_ERROR, BillingResult.fromCode(7));
        assertEquals(BillingResult.RESULT_ERROR, BillingResult.fromCode(-1));
        assertEquals(PurchaseState.REFUNDED, PurchaseState.fromCode(2));
        assertEquals(PurchaseState.CANCELED, PurchaseState.fromCode(3));
        assertEquals(PurchaseState.CANCELED, PurchaseState.fromCode(-1));
    }
}
