/*
 * Checks that a PURCHASED state change given to BrowserPurchaseObserver shows a notice whose Go
 * button starts PointPurchaseActivity with the browser's app id. The activity is launched without
 * extras. Idling the main looper lets its billing check reach MarketStandIn before it is
 * inspected.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.bririnix.android.connect.pointpurchase.PointPurchaseActivity;
import jp.co.bririnix.android.connect.pointpurchase.PurchaseState;
import jp.co.bririnix.moecurenet.R;
import standin.AppTestRunner;
import standin.MarketStandIn;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class PurchaseNoticeTest {

    @Test
    public void purchasedShowsTheNoticeWhoseGoOpensPointPurchase() throws Exception {
        StandInServer.start();
        MarketStandIn.install(RuntimeEnvironment.getApplication());
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Runs the work posted during setup, so the billing request has been sent before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first request the market receives is CHECK_BILLING_SUPPORTED.
        assertEquals("CHECK_BILLING_SUPPORTED", MarketStandIn.received().get(0).getString("BILLING_REQUEST"));

        // a test's own call: the market stand-in never reports a purchase
        new BrowserPurchaseObserver(activity, new Handler(Looper.getMainLooper()))
                .onPurchaseStateChange(PurchaseState.PURCHASED, "item1", null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ComplateBillingNotice_1), shadowOf(notice).getMessage());
        assertEquals(activity.getString(R.string.PointPurchase_dialog_button_Go),
                notice.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        // The click's work runs through the main looper, so it is idled before reading the started
        // activity.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PointPurchaseActivity.class.getName(), started.getComponent().getClassName());
        Bundle params = started.getExtras();
        // The app id travels in the extras under connect_app_id.
        assertEquals(activity.getAppId(), params.getString("connect_app_id"));
    }
}
