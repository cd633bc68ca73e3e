/*
 * Runs PointPurchaseActivity as a whole against StandInServer and MarketStandIn: the agreement
 * dialog, the item list, a purchase, the market's notification and then the poll timing out. It
 * also checks the error dialog shown when the item list cannot be fetched. until moves the main
 * looper's clock forward in steps and sleeps a little for the downloader's thread, and showing and
 * press act on the latest AlertDialog. Every launch destroys the screen before it, and the waits
 * in closeScreen keep one HttpDownloader thread from running into the next test.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.moecurenet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppTestRunner;
import standin.MarketStandIn;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class PointPurchaseActivityTest {

    private Application app;
    /**
     * Kept so that launch and tearDown can destroy the screen that was last set up.
     */
    private ActivityController<PointPurchaseActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        StandInServer.reset();
        MarketStandIn.install(app);
    }

    @After
    public void tearDown() throws Exception {
        closeScreen();
        // Aims the proxy at StandInServer again after a test that pointed it at a closed port.
        StandInServer.start();
    }

    private void closeScreen() throws InterruptedException {
        controller.destroy();
        Thread.sleep(300); // HttpDownloader's thread ends after its 100 ms sleep
    }

    /** Launched as the browser's Go button does, with the params it gives; a screen before it is closed first. */
    private PointPurchaseActivity launch() throws InterruptedException {
        if (controller != null) {
            closeScreen();
        }
        Intent intent = new Intent(app, PointPurchaseActivity.class)
                .putExtra("connect_app_id", app.getString(R.string.connect_app_id))
                .putExtra("connect_session_id", "S1");
        controller = Robolectric.buildActivity(PointPurchaseActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Up to 300 passes, each moving the main looper's clock forward 100 ms and sleeping 10 ms of
     * real time so other threads can answer, which is about 30 s of looper time in all.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True only while the latest dialog is open and its message is the text of the given string
     * resource.
     */
    private static boolean showing(int text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && RuntimeEnvironment.getApplication().getString(text).equals(shadowOf(dialog).getMessage().toString());
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two purchases in one run: each asks for its purchase information and reports its own status. */
    @Test
    public void buysThroughUnpaidMarketAndEndsInTimeOut() throws Exception {
        PurchaseDatabase db = new PurchaseDatabase(app);
        // Records bririnix_premium as already bought, so it turns up in ownedIds and its row in
        // the list is disabled.
        db.updatePurchase("bririnix_premium", "O1", PurchaseState.PURCHASED, 1L, null);
        db.close();
        // The two runs share StandInServer's and MarketStandIn's records, so in run n each count
        // has reached n and run n's request sits at index n − 1.
        for (int n = 1; n <= 2; n++) {
            PointPurchaseActivity activity = launch();

            until(() -> showing(R.string.pp_agreement));
            press(AlertDialog.BUTTON_POSITIVE);

            Spinner spinner = activity.findViewById(R.id.item_choices);
            // Waits until the list holds three items and the owned set has been read, since both
            // arrive after the agreement is accepted.
            until(() -> spinner.getAdapter().getCount() == 3 && activity.ownedIds.contains("bririnix_premium"));
            assertEquals(n, BillingMessagesTest.received("CHECK_BILLING_SUPPORTED").size());
            assertEquals(app.getString(R.string.connect_app_id), StandInServer.received("GetPointList").get(0).params.get("appId"));
            assertTrue(activity.itemAdapter.isEnabled(0));
            assertFalse(activity.itemAdapter.isEnabled(2)); // owned managed item

            activity.findViewById(R.id.buy_button).performClick();
            // A final copy of n, because the lambda passed to until cannot use the loop variable.
            final int purchases = n;
            // Waits for the purchase request, the ChangeBuyHistory report and the purchase manager
            // going idle, which all come back at different times.
            until(() -> BillingMessagesTest.received("REQUEST_PURCHASE").size() == purchases
                    && StandInServer.received("ChangeBuyHistory").size() == purchases
                    && !activity.getPurchaseManager().isActive()); // its reply taken before the next screen
            StandInServer.Request order = StandInServer.received("SetOrderId").get(n - 1);
            assertEquals("bririnix_point_100", order.params.get("itemId"));
            assertEquals("S1", order.params.get("sessionId"));
            assertEquals("bririnix_point_100", BillingMessagesTest.received("REQUEST_PURCHASE").get(n - 1).getString("ITEM_ID"));
            List<StandInServer.Request> change = StandInServer.received("ChangeBuyHistory");
            // The paymentId that was reported matches PointPurchaseActivity's current id, and
            // status 2 is what this step has to send.
            assertEquals(PointPurchaseActivity.getPaymentId(), change.get(n - 1).params.get("paymentId"));
            assertEquals("2", change.get(n - 1).params.get("statusId"));
            assertTrue(showing(R.string.pp_wait_market));

            // The notification for this run is delivered with start id n, so every run starts the
            // service with a new id.
            BillingMessagesTest.deliver(app, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                    .putExtra("notification_id", "N" + n), n);
            List<Bundle> asked = BillingMessagesTest.received("GET_PURCHASE_INFORMATION");
            assertEquals(n, asked.size());
            assertArrayEquals(new String[] {"N" + n}, asked.get(n - 1).getStringArray("NOTIFY_IDS"));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(96)); // PollTimer: 960 ticks of 100 ms
            until(() -> showing(R.string.pp_market_timeout));
            // A purchase that times out must never add points.
            assertTrue(StandInServer.received("AddPoints").isEmpty());
            press(AlertDialog.BUTTON_POSITIVE);
            until(activity::isFinishing);
        }
        // The two runs report different payment ids, so each purchase gets an id of its own.
        assertNotEquals(StandInServer.received("ChangeBuyHistory").get(0).params.get("paymentId"),
                StandInServer.received("ChangeBuyHistory").get(1).params.get("paymentId"));
    }

    @Test
    public void itemListNetworkErrorShowsErrorAndEnds() throws Exception {
        int closed;
        // The socket is closed when the try block ends, so nothing listens on the port it was
        // given.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        PointPurchaseActivity activity = launch();
        until(() -> showing(R.string.pp_agreement));
        press(AlertDialog.BUTTON_POSITIVE);

        until(() -> showing(R.string.pp_connection_error));
        // The error dialog comes with an empty list, since no items were received.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.item_choices)).getAdapter().getCount());
        press(AlertDialog.BUTTON_POSITIVE);
        until(activity::isFinishing);
    }
}
