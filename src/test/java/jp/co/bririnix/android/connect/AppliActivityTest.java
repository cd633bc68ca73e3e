/*
 * Checks that AppliActivity, launched with a push id and the extras passed from another app,
 * exposes them through SdkConfig and its own static getters. It then starts BrowserActivity for a
 * result and takes the new session id from that result.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.AppTestRunner;

@RunWith(AppTestRunner.class)
public class AppliActivityTest {

	/** Config flags, launch push id and other-app extras; startBrowser; the browser's result. */
	@Test
	public void appBaseKeepsLaunchDataAndBrowserResult() {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), AppliActivity.class)
				.putExtra("push_id", "P9").putExtra("startedFromOtherApp", "sibling")
				.putExtra("connectBtoASessionId", "S0");
		// setup() takes the activity through create, start and resume, so everything asserted
		// below is set during launch.
		AppliActivity activity = Robolectric.buildActivity(AppliActivity.class, launch).setup().get();
		assertTrue(SdkConfig.googleAccountEnabled && SdkConfig.pushEnabled && SdkConfig.footerEnabled);
		assertEquals("P9", SdkConfig.getPushId());
		assertTrue(AppliActivity.hasStartedFromOtherApp());
		assertEquals("S0", AppliActivity.getSessionIdFromOtherApp());
		assertEquals("S0", activity.getSessionId());

		activity.startBrowser("http://portal.example/index.php?branchId=Top");
		ShadowActivity sa = shadowOf(activity);
		Intent browser = sa.getNextStartedActivityForResult().intent;
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://portal.example/index.php?branchId=Top", browser.getStringExtra("connecAtoBtUrl"));

		// The result carries a newer session id than the launch extra, so getSessionId changing
		// from S0 to S1 shows that the result replaces the launch value.
		sa.receiveResult(browser, Activity.RESULT_OK, new Intent()
				.putExtra("connectBtoASessionId", "S1").putExtra("connectBtoABootParams", ""));
		assertEquals("S1", activity.getSessionId());
		// The push id is held statically in SdkConfig, so it is cleared here to keep P9 out of
		// later tests.
		SdkConfig.clearPushId();
	}
}
