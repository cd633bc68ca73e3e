/*
 * Hosts the web view for the service's pages and wires in footer links, the shared session cookie,
 * push registration and billing. onCreate restores a cookie saved by a sibling app when the web
 * view has none, requests footer data and starts the billing check. It then opens either the URL
 * passed in the intent or the login page. Every URL goes through openUrl, which appends the app
 * id. For relay-auth URLs with account linking on, openUrl first starts AccountActivity and
 * onActivityResult loads the held URL. The static helpers that take the activity let callback and
 * client classes record state, save cookies and post logs.
 */
package jp.co.bririnix.android.connect;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.android.connect.ads.AdController;
import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.android.connect.net.HttpPostTask;
import jp.co.bririnix.android.connect.net.JsonWrapper;
import jp.co.bririnix.android.connect.pointpurchase.PointPurchaseActivity;
import jp.co.bririnix.android.connect.pointpurchase.PtBillServ;
import jp.co.bririnix.android.connect.pointpurchase.PurchaseManager;
import jp.co.bririnix.android.connect.pointpurchase.PurchaseObserverRegistry;
import jp.co.bririnix.android.connect.pointpurchase.PurchaseState;
import jp.co.bririnix.android.connect.storage.PreferenceStore;
import jp.co.bririnix.android.connect.storage.SdCardStorage;
import jp.co.bririnix.moecurenet.R;

/**
 * ブラウザ画面
 */
public class BrowserActivity extends AppliActivity implements View.OnClickListener {
	/** 兄弟アプリと共有するクッキーの保存名（Preferences / SDカード） */
	private static final String COOKIE_FILE = "connect_cookie";
	/** Googleアカウント連携画面の要求コード */
	private static final int REQUEST_ACCOUNT = 1;
	/** フッターのボタン */
	private static final int[] FOOTER_BUTTONS = {
			R.id.footer_button_1, R.id.footer_button_2, R.id.footer_button_3, R.id.footer_button_4 };

	/**
	 * Set in onCreate so getInstance can hand the latest activity to other classes. Nothing in
	 * this class clears it.
	 */
	private static BrowserActivity instance;
	/** ブラウザ起動済フラグ（AppliActivity.resetBrowserFlag がクリア） */
	static boolean browserStarted = false;
	static boolean appInfoEnabled = true;
	static boolean logEnabled = true;
	static boolean useLogSent = false;
	static String webJsOff = "0";
	/** connectAppInfo クッキーのAES鍵（Base64、文字列リソース secretKey） */
	static String secretKey;
	static String[] lastParsedItems;
	private static boolean billingSupported = false;

	WebView webView;
	String currentUrl;
	DialogManager dialogManager;
	DialogManager purchaseDialog;
	AdController adController;
	FooterState footerState;
	ActivityHandler activityHandler;
	String inviteKey;
	boolean adEnabled = true;
	boolean pageDrawn;
	boolean adShown;
	boolean appInfoSent;
	boolean pushRegistered;
	String importedAccountId = "";
	String importedPassword = "";
	/**
	 * Footer links, one per button in order. It starts empty, so onResponseReceived hides every
	 * button until links are present.
	 */
	String[] parsedItems = new String[0];
	PurchaseState purchaseState;
	/** Googleアカウント連携の間、読み込みを待つURL */
	private String heldUrl;

	public static BrowserActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		browserStarted = true;
		setContentView(R.layout.browser);
		secretKey = getString(R.string.secretKey);

		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new InviteWebViewClient(this));
		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.setPictureListener(new NewPictureListener(this));
		webView.setOnLongClickListener(new LongClickHandler(this));

		dialogManager = new DialogManager(this);
		purchaseDialog = new DialogManager(this);
		adController = new AdController(this);
		footerState = new FooterState(this);
		// All four footer buttons share this activity as their listener, and onClick reads the URL
		// stored on the pressed button.
		for (int id : FOOTER_BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}

		// 兄弟アプリが保存したセッションを引き継ぐ
		CookieManager cm = CookieManager.getInstance();
		String host = ServerUrls.getHostName();
		// A saved cookie is applied only when the web view has none for the host, so an existing
		// session here is never overwritten.
		if (cm.getCookie(host) == null) {
			// Preferences are read first, and the SD card copy only when that is missing.
			String saved = new PreferenceStore(this).readPreference(COOKIE_FILE);
			if (saved == null) {
				saved = SdCardStorage.readSdCardFile(COOKIE_FILE);
			}
			if (saved != null) {
				// The saved string is split on ';' and each trimmed piece is set on its own. For
				// 'a=1; b=2' this sets 'a=1' and then 'b=2'.
				for (String c : saved.split(";")) {
					cm.setCookie(host, c.trim());
				}
			}
		}

		// フッター
		if (SdkConfig.footerEnabled) {
			// Posts the app id to the footer URL of the selected server. The reply goes to
			// ResponseCallback together with footerState.
			HttpPostTask task = new HttpPostTask(this, ServerUrls.footerUrls[ServerUrls.serverIndex],
					new ResponseCallback(footerState));
			task.addParam("connect_app_id", getAppId());
			task.execute(new Void[] {});
		}

		// 課金
		PtBillServ billServ = new PtBillServ();
		billServ.attachContext(this);
		billServ.attachBrowser(this);
		// The observer is registered before checkBillingSupported, because CheckBillingSupported
		// delivers its answer through PurchaseObserverRegistry.
		PurchaseObserverRegistry.setObserver(new BrowserPurchaseObserver(this, new Handler()));
		billServ.checkBillingSupported();

		// Extras from the launching app: an invite key and an optional start URL. Without a URL,
		// the login page is opened.
		inviteKey = getIntent().getStringExtra("connectAtoBIkey");
		String url = getIntent().getStringExtra("connecAtoBtUrl");
		openUrl(url != null ? url : ServerUrls.getLoginUrl());
	}

	public final void openUrl(String url) {
		// A relay-auth URL is held rather than loaded until AccountActivity returns. url must not
		// be null here.
		if (SdkConfig.googleAccountEnabled && url.startsWith(ServerUrls.getRelayAuthUrl())) {
			heldUrl = url;
			startActivityForResult(new Intent(this, AccountActivity.class), REQUEST_ACCOUNT);
			return;
		}
		webView.loadUrl(ServerUrls.appendAppId(url, getAppId()));
	}

	/**
	 * Googleアカウント連携の結果: id / pass を記録ログに回し、待たせたURLを読み込む
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_ACCOUNT) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Without a result or the finished flag, the imported fields keep their previous values,
		// but the held URL is loaded either way.
		if (data != null && data.getBooleanExtra("AAFinished", false)) {
			importedAccountId = data.getExtras().getString("id", "");
			importedPassword = data.getExtras().getString("pass", "");
		}
		webView.loadUrl(ServerUrls.appendAppId(heldUrl, getAppId()));
	}

	@Override
	public void onBackPressed() {
		// Back steps through web history first. Only at the start of history does the activity
		// finish and hand the current session id to its caller.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}
		Intent result = new Intent();
		result.putExtra("connectBtoASessionId", SessionManager.getSessionId());
		// Boot parameters are always returned empty.
		result.putExtra("connectBtoABootParams", "");
		setResult(RESULT_OK, result);
		finish();
	}

	/** フッターのボタン: リンク先を開く */
	@Override
	public void onClick(View view) {
		// Only the footer buttons are registered with this listener, so the cast always holds.
		openUrl(((IconLinkButton) view).url);
	}

	static void onUseLogFinished() {
		useLogSent = true;
	}

	static void markAppInfoSent(BrowserActivity activity) {
		activity.appInfoSent = true;
	}

	/**
	 * アプリ情報（key=value を & でつなぐ）
	 */
	static String buildAppInfo(BrowserActivity activity) {
		// version stays empty if the package lookup fails, so the string is still built. A result
		// has the shape connect_app_id=...&package=...&version=...&model=...&os=....
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "connect_app_id=" + activity.getAppId()
				+ "&package=" + activity.getPackageName()
				+ "&version=" + version
				+ "&model=" + Build.MODEL
				+ "&os=" + Build.VERSION.RELEASE;
	}

	/**
	 * クッキーを兄弟アプリと共有する領域に保存する
	 */
	static void saveCookie(BrowserActivity activity, String cookie) {
		// A null cookie saves nothing. Otherwise the same string goes to both stores that onCreate
		// reads from.
		if (cookie == null) {
			return;
		}
		new PreferenceStore(activity).writePreference(cookie, COOKIE_FILE);
		SdCardStorage.writeSdCardFile(cookie, COOKIE_FILE);
	}

	/**
	 * ログイン記録ログを送信する
	 */
	static void sendLog(BrowserActivity activity, String line) {
		// The reply is passed to BrowserPostCallback, whose handlers do nothing with it.
		HttpPostTask task = new HttpPostTask(activity, ServerUrls.getRecordLoginUrl(),
				new BrowserPostCallback(activity));
		task.addParam("log", line);
		task.addParam("connect_session_id", SessionManager.getSessionId());
		task.addParam("connect_app_id", activity.getAppId());
		task.execute(new Void[] {});
	}

	/**
	 * 電話帳のメールアドレス（カンマ区切り）
	 */
	final String getAddress() {
		StringBuilder sb = new StringBuilder();
		// Queries every e-mail row of the contacts provider and joins the addresses with commas,
		// none before the first. Two rows give 'x,y', and a null cursor gives an empty string.
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(c.getString(0));
			}
			c.close();
		}
		return sb.toString();
	}

	/**
	 * フッターデータ {"items":[{"url":...},...]} のリンク
	 */
	static String[] parseItems(JsonWrapper json) {
		// A negative length is clamped to zero, which gives an empty array.
		int n = Math.max(json.getArrayLength("items"), 0);
		String[] items = new String[n];
		for (int i = 0; i < n; i++) {
			items[i] = json.getArrayString("items", i, "url");
		}
		return items;
	}

	/**
	 * フッターのボタンにリンクを並べる
	 */
	static void onResponseReceived(BrowserActivity browser) {
		for (int i = 0; i < FOOTER_BUTTONS.length; i++) {
			IconLinkButton button = browser.findViewById(FOOTER_BUTTONS[i]);
			// Buttons beyond the number of links get an empty URL and are disabled and removed
			// from layout. With two links, buttons 3 and 4 are hidden.
			boolean has = i < browser.parsedItems.length;
			button.url = has ? browser.parsedItems[i] : "";
			button.enabled = has;
			button.setEnabled(has);
			button.setVisibility(has ? View.VISIBLE : View.GONE);
		}
		browser.showFooter();
	}

	/**
	 * ページ描画後: フッターの表示を切り替える
	 */
	final void onPageRendered(String url) {
		showFooter();
	}

	private void showFooter() {
		// Visibility follows footerState.visible, which starts false, so the footer stays hidden
		// until something sets it.
		findViewById(R.id.footer).setVisibility(footerState.visible ? View.VISIBLE : View.GONE);
	}

	/* プッシュ */

	static void markPushRegistered(BrowserActivity activity) {
		activity.pushRegistered = true;
	}

	/**
	 * 登録ID（what 0）をプッシュ登録へ送る
	 */
	static void dispatchMessage(BrowserActivity activity, Message msg) {
		// Only what 0 is handled, and msg.obj must then be the registration id string.
		if (msg.what == 0) {
			HttpPostTask task = new HttpPostTask(activity, ServerUrls.pushRegisterUrls[ServerUrls.serverIndex],
					new BrowserPostCallback(activity));
			task.addParam("registration_id", (String) msg.obj);
			task.addParam("connect_session_id", SessionManager.getSessionId());
			task.addParam("connect_app_id", activity.getAppId());
			task.execute(new Void[] {});
		}
	}

	/**
	 * 起動時のプッシュIDを一度だけ送る
	 */
	final void onPushReady() {
		HttpPostTask task = new HttpPostTask(this, ServerUrls.surveyPushLoginUrls[ServerUrls.serverIndex],
				new PushLoginCallback(this));
		task.addParam("push_id", SdkConfig.getPushId());
		task.addParam("connect_session_id", SessionManager.getSessionId());
		task.addParam("connect_app_id", getAppId());
		task.execute(new Void[] {});
		// The id has already been added to the request before it is cleared, so the clear does not
		// affect this send.
		SdkConfig.clearPushId();
	}

	/* 課金 */

	public final PurchaseManager getPurchaseManager() {
		// Returns the shared instance directly, whereas the purchase screen returns the instance
		// it attached to itself.
		return PurchaseManager.getInstance();
	}

	static void markBillingSupported() {
		billingSupported = true;
	}

	static void logPurchaseStatus(String id, String text) {
		Log.d("BrowserActivity", id + ": " + text);
	}

	/** 購入状態の反映（表示するものはなく、記録のみ） */
	final void refreshPurchaseState() {
		logPurchaseStatus("purchaseState", String.valueOf(purchaseState));
	}

	final void onBillingAvailable() {
		logPurchaseStatus("billing", "available");
	}

	final void onPurchaseCompleted() {
		logPurchaseStatus("purchase", "completed");
	}

	final Bundle getPointPurchaseParams() {
		// startPointPurchaseActivity puts these into the intent extras, where
		// PointPurchaseActivity reads connect_session_id back for its server calls.
		Bundle params = new Bundle();
		params.putString("connect_app_id", getAppId());
		params.putString("connect_session_id", SessionManager.getSessionId());
		return params;
	}

	final void startPointPurchaseActivity(Bundle params) {
		Intent intent = new Intent(this, PointPurchaseActivity.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	/** ブラウザは支払IDを持たない */
	public static String getPaymentId() {
		return "";
	}
}
