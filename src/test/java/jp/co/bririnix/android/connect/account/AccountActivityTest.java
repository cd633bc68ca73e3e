/*
 * Runs AccountActivity against accounts placed in Robolectric's AccountManager and a GoogleAuth
 * route on StandInServer. Each test seeds accounts, tokens and the saved last-used name, then
 * waits for the screen to finish. Every result carries AAFinished. A success adds id, pass and
 * token and saves the chosen account name to useAccount.bin, while a failure returns an empty id
 * and saves nothing. The last test runs the hand-off from BrowserActivity end to end, up to the
 * RecordLoginLog request.
 */
package jp.co.bririnix.android.connect.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ServerUrls;
import jp.co.bririnix.android.connect.storage.SaveData;
import jp.co.bririnix.moecurenet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MarketStandIn;
import standin.RelayRoutes;
import standin.StandInServer;

/** AccountActivity as launched, against the GoogleAuth stand-in and Robolectric's AccountManager. */
@RunWith(standin.AppTestRunner.class)
public class AccountActivityTest {

    /**
     * Two accounts of type "com.google". add() registers them and can cache a "cp" auth token for
     * each.
     */
    private static final Account A = new Account("a@gmail.com", "com.google");
    private static final Account B = new Account("b@gmail.com", "com.google");

    private AccountManager accounts;
    private AccountActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        accounts = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /** HttpDownloader's thread sees stop() only after its 100 ms sleep: let it end before the next start(). */
    @After
    public void settle() throws InterruptedException {
        Thread.sleep(200);
    }

    private void add(Account account, String token) {
        accounts.addAccountExplicitly(account, null, null);
        // A null token leaves the account with no cached token, which is what the timeout test
        // relies on.
        if (token != null) {
            accounts.setAuthToken(account, "cp", token);
        }
    }

    /**
     * The file where the screen keeps the last-used account name. Tests write it to steer the
     * choice and read it to see what was saved.
     */
    private SaveData useAccountFile() {
        SaveData data = new SaveData();
        data.setFileName("useAccount.bin");
        data.setContext(RuntimeEnvironment.getApplication());
        return data;
    }

    private String saved() {
        SaveData data = useAccountFile();
        // Returns null when no file loads, as after a failed login.
        return data.load() ? data.readString() : null;
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 750 times with 20 ms sleeps, about 15 s in all, which covers the 10 s
        // timeout case.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent result() throws InterruptedException {
        // AAFinished must be true in every result, whether the login succeeded or not.
        until(() -> activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("AAFinished", false));
        return result;
    }

    private AlertDialog notice() throws InterruptedException {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Confirms the notice, then picks an account from the list. */
    private void choose(AlertDialog notice, int position) throws InterruptedException {
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = activity.findViewById(R.id.ListView01);
        // The list is filled asynchronously. The test waits for both adapter and click listener,
        // then expects two rows, where position 0 is A and 1 is B.
        until(() -> list.getAdapter() != null && list.getOnItemClickListener() != null);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(position);
    }

    private List<StandInServer.Request> sent() {
        return StandInServer.received("GoogleAuth");
    }

    @Test
    public void oneAccountPostsItsTokenAndReturnsIdAndPass() throws Exception {
        add(A, "tokA");
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // With a single account there is no notice. Its token goes to GoogleAuth with the app id,
        // and the reply yields id appId + "-tokA", pass "pw-tokA" and the saved name.
        Intent result = result();
        String appId = activity.getString(R.string.connect_app_id);
        assertEquals(1, sent().size());
        assertEquals("tokA", sent().get(0).params.get("token"));
        assertEquals(appId, sent().get(0).params.get("connect_app_id"));
        assertEquals(appId + "-tokA", result.getStringExtra("id"));
        assertEquals("pw-tokA", result.getStringExtra("pass"));
        assertEquals("tokA", result.getStringExtra("token"));
        assertEquals("a@gmail.com", saved());
    }

    @Test
    public void lastUsedOfTwoAccountsIsTakenWithoutAsking() throws Exception {
        add(A, "tokA");
        add(B, "tokB");
        SaveData data = useAccountFile();
        // The saved name matches B, so B's token is sent without asking.
        data.writeString("b@gmail.com");
        data.save();
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        Intent result = result();
        assertEquals(1, sent().size());
        assertEquals("tokB", sent().get(0).params.get("token"));
        assertEquals("pw-tokB", result.getStringExtra("pass"));
    }

    @Test
    public void twoAccountsAreChosenFromTheListAfterTheNotice() throws Exception {
        add(A, "tokA");
        add(B, "tokB");
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        AlertDialog notice = notice();
        assertEquals(activity.getString(R.string.dialog_select_account_msg),
                shadowOf(notice).getMessage().toString());
        choose(notice, 1);
        Intent result = result();
        assertEquals("tokB", result.getStringExtra("token"));
        assertEquals("b@gmail.com", saved());
    }

    @Test
    public void savedAccountThatIsGoneLeadsToTheChoice() throws Exception {
        add(A, "tokA");
        add(B, "tokB");
        SaveData data = useAccountFile();
        data.writeString("gone@gmail.com");
        data.save();
        // The saved name matches no account, so the screen falls back to the notice and the list.
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        choose(notice(), 0);
        result();
        assertEquals("tokA", sent().get(0).params.get("token"));
        assertEquals("a@gmail.com", saved());
    }

    @Test
    public void emptyReplyIsRetriedOnceWithAFreshTokenThenTheScreenEnds() throws Exception {
        // refuse makes the relay give an empty reply for these tokens.
        RelayRoutes.refuse("tokC");
        RelayRoutes.refuse("tokD");
        add(A, "tokC");
        // with an authenticator, asking again after tokC is invalidated needs the sign-in screen
        shadowOf(accounts).addAuthenticator("com.google");
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
        activity = screen.get();

        // After the empty reply to tokC, the screen invalidates it, which is why peekAuthToken is
        // null, and asks again. With an authenticator present, asking again starts a sign-in
        // activity for result.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(1, sent().size());
        assertNull(accounts.peekAuthToken(A, "cp"));
        // tokD is set as if the user signed in. The pause/stop, the result and the start/resume
        // cycle the screen so that its retry picks up tokD.
        accounts.setAuthToken(A, "cp", "tokD");
        screen.pause().stop();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        screen.start().resume();

        Intent result = result();
        // Two requests mean one retry only. The second empty reply ends the screen with id "" and
        // nothing saved.
        assertEquals(2, sent().size());
        assertEquals("tokD", sent().get(1).params.get("token"));
        assertEquals("", result.getStringExtra("id"));
        assertNull(saved());
    }

    @Test
    public void noTokenInTenSecondsEndsTheScreen() throws Exception {
        add(A, null);
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        long start = System.nanoTime();

        // the screen times out on System.currentTimeMillis(), the real clock: this waits 10 s
        Intent result = result();
        // The 9500 ms bound leaves slack below the 10 s timeout for clock differences.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 9500);
        assertNull(result.getStringExtra("token"));
        assertEquals("", result.getStringExtra("id"));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void browserHandsTheRelayAuthPageToTheScreenAndLogsTheLink() throws Exception {
        add(A, "tokE");
        MarketStandIn.install(RuntimeEnvironment.getApplication());
        String held = ServerUrls.getRelayAuthUrl() + "&back=1";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("connecAtoBtUrl", held);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, start).setup().get();
        WebView web = browser.findViewById(R.id.webview);

        // The browser opened on the relay URL loads nothing and starts AccountActivity. The test
        // runs that intent itself and hands the result back.
        ShadowActivity.IntentForResult asked = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertNull(shadowOf(web).getLastLoadedUrl());
        activity = Robolectric.buildActivity(AccountActivity.class, asked.intent).setup().get();
        Intent result = result();
        shadowOf(browser).receiveResult(asked.intent, Activity.RESULT_OK, result);

        String loaded = shadowOf(web).getLastLoadedUrl();
        // startsWith is used because the app id is appended to the held URL.
        assertTrue(loaded.startsWith(held));
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded);
        until(() -> StandInServer.received("RecordLoginLog").size() == 1);
        // The log joins "1", the returned id and the pass derived from tokE.
        assertEquals("1," + result.getStringExtra("id") + ",pw-tokE",
                StandInServer.received("RecordLoginLog").get(0).params.get("log"));
    }
}
