/*
 * Drives BrowserActivity under Robolectric by calling its WebViewClient and WebChromeClient
 * callbacks directly, without rendering pages, and checks what each callback produces. That covers
 * the loaded URL with the app id appended, cookies in the shared CookieManager, started intents,
 * dialogs, view visibility, and requests that reach StandInServer. Each test builds a fresh
 * activity through launch. The helpers read the shadow WebView's last loaded URL, or poll the main
 * looper while background work posts back. setUp marks the use log as already sent, so no AddApp
 * requests mix into these counts.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.android.connect.net.C2DMRegisterReceiverBase;
import jp.co.bririnix.moecurenet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.AppTestRunner;
import standin.MarketStandIn;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class BrowserActivityTest {
	/**
	 * TOP is the start page of most tests. APP is the query pair the activity appends to every URL
	 * it loads, so expected URLs take the form TOP + "&" + APP.
	 */
	static final String TOP = "http://portal.example/index.php?branchId=Top";
	static final String APP = "connect_app_id=moecurenet";

	BrowserActivity activity;
	WebView web;
	WebViewClient client;
	/**
	 * CookieManager is a process-wide singleton, so cookies set here are the same ones the
	 * activity reads and writes.
	 */
	final CookieManager cm = CookieManager.getInstance();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// reset drops requests recorded by earlier tests, so counts such as received(...).size()
		// == 1 start from zero.
		StandInServer.reset();
		MarketStandIn.install(RuntimeEnvironment.getApplication());
		BrowserActivity.useLogSent = true; // the use log is tested on its own
		// A launch extra can set the static push id, so clearing it keeps P1 from
		// pushRegistrationAndPushLoginOnce out of the other tests.
		SdkConfig.clearPushId();
	}

	@After
	public void tearDown() {
		// The flag is static and would otherwise stay true for test classes that run afterwards.
		BrowserActivity.useLogSent = false;
	}

	/**
	 * A null argument leaves its extra out, so tests can launch without an invite key or push id.
	 * The client is read from the shadow only after setup, because the activity installs it while
	 * being created.
	 */
	void launch(String url, String ikey, String pushId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
		if (url != null) intent.putExtra("connecAtoBtUrl", url);
		if (ikey != null) intent.putExtra("connectAtoBIkey", ikey);
		if (pushId != null) intent.putExtra("push_id", pushId);
		activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		web = activity.webView;
		client = shadowOf(web).getWebViewClient();
	}

	String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Polls up to 400 times, idling the main looper and then sleeping 25 ms, which gives
	 * background threads about 10 s to post back. It fails if the condition still does not hold.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The given URL with the app id, progress, loading dialog, session in and out, sibling session. */
	@Test
	public void browserShowsPageAndReturnsSession() throws Exception {
		// The saved cookie file is on external storage, so storage is reported mounted with 1000
		// blocks total, free and available before launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
		// A session saved under the ConnectSDK directory. Its connect_session_id=SIB must be in
		// CookieManager as soon as the activity has loaded TOP.
		File saved = new File(dir, "Android/data/ConnectSDK/connect_cookie");
		saved.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(saved)) {
			w.write("connect_session_id=SIB; webfoot=1");
		}
		launch(TOP, "abc", null);
		// The launch URL already has a query, so the app id is joined with "&".
		assertEquals(TOP + "&" + APP, loaded());
		assertTrue(cm.getCookie(TOP).contains("connect_session_id=SIB"));

		client.onPageStarted(web, TOP, null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The first back press comes right after the dialog appears and is ignored. Moving
		// lastShownTime back by 10001 ms makes the dialog look more than 10 s old, so the second
		// press closes it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		activity.dialogManager.lastShownTime -= 10001;
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		// Progress 40 shows the progress wrapper and progress 100 hides it again.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar_wrapper).getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_wrapper).getVisibility());

		// This imitates the page setting a new session. onPageFinished then adds the invite key
		// "abc" given at launch and writes the cookie string back to the saved file.
		cm.setCookie(TOP, "connect_session_id=S1");
		client.onPageFinished(web, TOP);
		assertTrue(cm.getCookie(TOP).contains("connect_invite_key=abc"));
		assertTrue(readFile(saved).contains("connect_session_id=S1"));

		// Back finishes the activity with RESULT_OK, the current session S1, and boot params as an
		// empty string rather than absent.
		activity.onBackPressed();
		ShadowActivity sa = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals("S1", sa.getResultIntent().getStringExtra("connectBtoASessionId"));
		assertEquals("", sa.getResultIntent().getStringExtra("connectBtoABootParams"));
	}

	static String readFile(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Each kind of link. */
	@Test
	public void linksOfEachKind() {
		launch(TOP, null, null);
		ShadowActivity sa = shadowOf(activity);
		// A mailto link is consumed (true) and becomes ACTION_SEND with the address in
		// EXTRA_EMAIL. With no subject in the link, the subject extra is "", not null.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example"));
		Intent mail = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "a@b.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Market links and the watch link are not loaded in the WebView. Each one starts an
		// outside activity.
		client.shouldOverrideUrlLoading(web, "market://details?id=x");
		assertEquals("market://details?id=x", sa.getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(web, "http://www.youtube.com/watch?v=1");
		assertEquals(Intent.ACTION_VIEW, sa.getNextStartedActivity().getAction());

		List<String> posts = new ArrayList<>();
		// The invite scheme is posted rather than loaded. It goes to the invite URL with url and
		// site_id copied and the app id appended, and the body is "address=".
		client.shouldOverrideUrlLoading(recorder(posts), "startinvitefromaddress://details?url=u1&site_id=s1");
		assertEquals(ServerUrls.getInviteUrl() + "&url=u1&site_id=s1&" + APP, posts.get(0));
		assertEquals("address=", posts.get(1));

		String page = "http://portal.example/index.php?branchId=Mail";
		// Portal pages load in the same WebView with the app id. The webfoot cookie is 1 for an
		// ordinary page and 0 for the Home/HomeGlobal page.
		assertTrue(client.shouldOverrideUrlLoading(web, page));
		assertTrue(cm.getCookie(page).contains("webfoot=1"));
		assertEquals(page + "&" + APP, loaded());
		String home = "http://portal.example/index.php?branchId=Home&leafId=HomeGlobal";
		client.shouldOverrideUrlLoading(web, home);
		assertTrue(cm.getCookie(home).contains("webfoot=0"));
	}

	/**
	 * Records each postUrl call as two list entries, URL then body, instead of sending it, so
	 * posts.get(0) is the URL and posts.get(1) the body.
	 */
	WebView recorder(final List<String> posts) {
		return new WebView(activity) {
			@Override
			public void postUrl(String url, byte[] data) {
				posts.add(url);
				posts.add(new String(data));
			}
		};
	}

	@Test
	public void mailtoSplitsAddressSubjectAndBody() {
		launch(TOP, null, null);
		ShadowActivity sa = shadowOf(activity);
		// Subject and body are split out of the query, and the body is decoded with both %20 and +
		// turning into a space: "x%20y+z" becomes "x y z".
		client.shouldOverrideUrlLoading(web, "mailto:a@b.example?subject=Hi&body=x%20y+z");
		Intent mail = sa.getNextStartedActivity();
		assertArrayEquals(new String[] { "a@b.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("x y z", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A link with a body but no subject still yields "" for the subject.
		client.shouldOverrideUrlLoading(web, "mailto:a@b.example?body=only");
		mail = sa.getNextStartedActivity();
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("only", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void inviteNeedsBothUrlAndSiteId() {
		launch(TOP, null, null);
		List<String> posts = new ArrayList<>();
		WebView view = recorder(posts);
		// No post for a link missing site_id, one with an empty url, or one whose url value
		// contains '='.
		client.shouldOverrideUrlLoading(view, "startinvitefromaddress://details?url=u1");
		client.shouldOverrideUrlLoading(view, "startinvitefromaddress://details?url=&site_id=s1");
		client.shouldOverrideUrlLoading(view, "startinvitefromaddress://details?url=a=b&site_id=s1");
		assertTrue(posts.isEmpty());
		// With the parameters reversed, the posted URL still lists url before site_id.
		client.shouldOverrideUrlLoading(view, "startinvitefromaddress://details?site_id=s2&url=u2");
		assertEquals(ServerUrls.getInviteUrl() + "&url=u2&site_id=s2&" + APP, posts.get(0));
	}

	/** The app info cookie, AES with secretKey, Base64, URL-encoded, on the first page start only. */
	@Test
	public void appInfoCookieOnFirstPageStart() throws Exception {
		launch(TOP, null, null);
		client.onPageStarted(web, TOP, null);
		// The regex pulls out the connectAppInfo value. The steps after it undo URL encoding,
		// Base64 and AES with the secretKey resource, in that order.
		String value = cm.getCookie(TOP).replaceAll(".*connectAppInfo=([^;]*).*", "$1");
		Cipher cipher = Cipher.getInstance("AES");
		byte[] key = Base64.decode(activity.getString(R.string.secretKey), Base64.DEFAULT);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		String info = new String(cipher.doFinal(Base64.decode(URLDecoder.decode(value, "UTF-8"), Base64.DEFAULT)));
		// Only the prefix is checked because the model value depends on the device. The message
		// argument shows the decoded text if the check fails.
		assertTrue(info, info.startsWith(APP + "&package=jp.co.bririnix.moecurenet&version=1.0&model="));

		// A later page start sets no app info cookie.
		client.onPageStarted(web, "http://other.example/", null);
		assertNull(cm.getCookie("http://other.example/"));
	}

	/** A fragment of adwhirl_adshow_url starts the ad area; a page without one removes it. */
	@Test
	public void adAreaFollowsUrlFragments() {
		launch(TOP, null, null);
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.layout_ad);
		// The Mail page has no matching fragment, so the ad area stays GONE. The Game page matches
		// and adds exactly one child view.
		client.onPageStarted(web, "http://portal.example/index.php?branchId=Mail", null);
		assertEquals(View.GONE, ad.getVisibility());
		client.onPageStarted(web, "http://portal.example/index.php?branchId=Game", null);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(1, ad.getChildCount());
		// shown, first fragment not matching: removed, then the second fragment starts it again
		client.onPageStarted(web, TOP, null);
		// The area is still showing, and it still has one child rather than two.
		assertEquals(1, ad.getChildCount());
		assertTrue(activity.adShown);
		// A page with no matching fragment removes the child and clears adShown.
		client.onPageStarted(web, "http://portal.example/index.php?branchId=Mail", null);
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(0, ad.getChildCount());
		assertFalse(activity.adShown);
	}

	/** The relay-auth page waits for AccountActivity; id and pass go out once. */
	@Test
	public void relayAuthHandsOffToAccountScreen() throws Exception {
		launch(TOP, null, null);
		String relay = ServerUrls.getRelayAuthUrl();
		// openUrl does not load the relay page. It starts AccountActivity for a result, and the
		// WebView stays on TOP.
		activity.openUrl(relay);
		Intent account = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
		assertEquals(TOP + "&" + APP, loaded());

		// When AccountActivity returns id, pass and AAFinished, the held relay URL is loaded with
		// the app id.
		shadowOf(activity).receiveResult(account, Activity.RESULT_OK, new Intent()
				.putExtra("id", "u1").putExtra("pass", "p1").putExtra("AAFinished", true));
		assertEquals(relay + "&" + APP, loaded());
		cm.setCookie(relay, "connect_session_id=S1");
		// Two finishes with a session must still produce a single RecordLoginLog whose log is
		// "1,id,pass".
		client.onPageFinished(web, relay);
		client.onPageFinished(web, relay);
		await(() -> StandInServer.received("RecordLoginLog").size() > 0);
		// The extra 200 ms and idle give a second request time to arrive, so the count of 1 proves
		// there is no duplicate.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, StandInServer.received("RecordLoginLog").size());
		assertEquals("1,u1,p1", StandInServer.received("RecordLoginLog").get(0).params.get("log"));
	}

	/** The footer data becomes the footer's links; official and purchase pages hide the row. */
	@Test
	public void footerShowsCommonLinks() throws Exception {
		launch(TOP, null, null);
		// The footer data arrives in the background, and parsedItems fills only once the reply is
		// in.
		await(() -> activity.parsedItems.length > 0);
		IconLinkButton first = (IconLinkButton) activity.findViewById(R.id.footer_button_1);
		assertEquals(activity.parsedItems[0], first.url);
		assertEquals(View.VISIBLE, first.getVisibility());
		// Buttons beyond the item count are GONE. Button 4 is checked only when there are fewer
		// than 4 items.
		if (activity.parsedItems.length < 4) {
			assertEquals(View.GONE, activity.findViewById(R.id.footer_button_4).getVisibility());
		}
		View row = activity.findViewById(R.id.footer);
		assertEquals(View.VISIBLE, row.getVisibility()); // as soon as the reply is in, before any further page
		client.shouldOverrideUrlLoading(web, "http://portal.example/index.php?branchId=Mail");
		render();
		assertEquals(View.VISIBLE, row.getVisibility());
		// The purchase page hides the whole footer row.
		client.shouldOverrideUrlLoading(web, "http://portal.example/buypoint/index.php");
		render();
		assertEquals(View.GONE, row.getVisibility());

		// A footer button loads its url through ServerUrls.appendAppId with the app id.
		first.performClick();
		assertEquals(ServerUrls.appendAppId(first.url, "moecurenet"), loaded());
	}

	/**
	 * shouldOverrideUrlLoading only loads the URL. This replays that page's start and a
	 * NewPictureListener draw, the points after which the test expects the footer visibility to be
	 * applied.
	 */
	void render() {
		client.onPageStarted(web, loaded(), null);
		new NewPictureListener(activity).onNewPicture(web, null);
	}

	/** Registration asked once across two pages; the launch push id posted once; the id to PushRegister. */
	@Test
	public void pushRegistrationAndPushLoginOnce() throws Exception {
		// The launch push id P1 is what PushLogin must later carry.
		launch(TOP, null, "P1");
		cm.setCookie(TOP, "connect_session_id=S1");
		// Two finished pages with a session must ask for registration only once.
		client.onPageFinished(web, TOP);
		client.onPageFinished(web, TOP);
		List<Intent> services = new ArrayList<>();
		// Drains every started service, so the count of 1 covers all of them and not only the
		// first.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			services.add(i);
		}
		assertEquals(1, services.size());
		assertEquals("com.google.android.c2dm.intent.REGISTER", services.get(0).getAction());
		assertEquals("com.google.android.gsf", services.get(0).getPackage());
		await(() -> StandInServer.received("PushLogin").size() > 0);
		Thread.sleep(200);
		assertEquals(1, StandInServer.received("PushLogin").size());
		assertEquals("P1", StandInServer.received("PushLogin").get(0).params.get("push_id"));
		assertEquals("S1", StandInServer.received("PushLogin").get(0).params.get("connect_session_id"));

		// A registration broadcast with id R1 sends PushRegister with R1, the current session S1
		// and the app id.
		new C2DMRegisterReceiverBase().onReceive(activity, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "R1"));
		await(() -> StandInServer.received("PushRegister").size() > 0);
		StandInServer.Request reg = StandInServer.received("PushRegister").get(0);
		assertEquals("R1", reg.params.get("registration_id"));
		assertEquals("S1", reg.params.get("connect_session_id"));
		assertEquals("moecurenet", reg.params.get("connect_app_id"));
	}
}
