/*
 * Drives the activity's WebView by routing clicked links, setting cookies and doing bookkeeping
 * when each page starts and finishes. shouldOverrideUrlLoading hands mailto, market, invite and
 * YouTube links to intents or a form POST. Every other URL gets footer and cookie updates and then
 * goes to activity.openUrl. onPageStarted shows the loading dialog, sets an encrypted app-info
 * cookie while appInfoSent is false, and toggles ads by URL. onPageFinished dismisses that dialog,
 * rebuilds SessionManager from the page's cookies and, once a session id exists, handles push
 * registration and the use log. The callbacks share state through fields on the activity and
 * static fields on BrowserActivity.
 */
package jp.co.bririnix.android.connect;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;

import javax.crypto.Cipher;

import jp.co.bririnix.android.connect.net.RegistrationHandler;
import jp.co.bririnix.android.connect.storage.AesKeys;
import jp.co.bririnix.android.connect.storage.SaveData;
import jp.co.bririnix.android.connect.communication.UseLogTask;
import jp.co.bririnix.moecurenet.R;

/**
 *
 * WebViewClient for the BrowserActivity; also handles invite URLs.
 *
 */
final class InviteWebViewClient extends WebViewClient {

	/**
	 * Owning activity; every callback reads and writes its flags, and ActivityHandler reaches the
	 * activity through this field.
	 */
	final BrowserActivity activity;

	InviteWebViewClient(BrowserActivity activity) {
		this.activity = activity;
	}

	/** Invite URL */
	private final static boolean handleInviteUrl(final WebView view, final String url) {
		// Turns an invite link into a POST to the invite URL; it needs both url and site_id
		// parameters, otherwise it returns false and posts nothing.
		String inviteUrl = "";
		inviteUrl = ServerUrls.getInviteUrl();
		final BrowserActivity activity = BrowserActivity.getInstance();
		String address = "address=" + activity.getAddress(); //電話帳ありなし
		String strUrl = "";		
		String siteId = "";

		final String srcStr = "startinvitefromaddress://details?";
		final String replaceStr = "";
		final String patternStr = "&";
		final String equalStr ="=";
		final String urlStr = "url";
		final String siteidStr = "site_id";
		final String empty = "";
		final String xxxUrlStr = "&url=";
		final String siteIdUrlStr = "&site_id=";
		
		final String url2 = url.replace(srcStr, replaceStr);
		final String splitStr[] = url2.split(patternStr);
		if(splitStr!=null){
			for(int i=0; i<splitStr.length; i++){
				splitStr[i] = splitStr[i].trim();
				// Pairs are split on every '=', so a value containing '=' gives more than two
				// parts and is skipped; a repeated key keeps its last value.
				final String splitStr2[] = splitStr[i].split(equalStr);
				if(splitStr2!=null && splitStr2.length==2 && splitStr2[0].equals(urlStr)){
					strUrl = splitStr2[1];
				}else if(splitStr2!=null && splitStr2.length==2 && splitStr2[0].equals(siteidStr)){
					siteId = splitStr2[1];
				}
			}
			// For the example above the result is the invite URL plus &url=abc&site_id=7, and
			// appendAppId then adds the app id; values are appended undecoded.
			if(!strUrl.equals(empty) && !siteId.equals(empty)){
				String appId = activity.getAppId();
				inviteUrl = inviteUrl + xxxUrlStr+strUrl;
				inviteUrl = ServerUrls.appendAppId(inviteUrl + siteIdUrlStr+siteId, appId);

				// The POST body is the single address field, encoded with the platform default
				// charset.
				byte[] postData = address.getBytes();

				view.postUrl(inviteUrl, postData);

				return true;
			}
		}
		
		return false;
	}

	/* WebViewClient */
	@Override
	public final void onPageFinished(final WebView view, final String url) {

		this.activity.currentUrl = url;

		// ロード中の表示されている ダイアログを消す.
		if (this.activity.adEnabled
			&& this.activity.dialogManager.isBusy(false)
			&& this.activity.pageDrawn) {
			// onPageStarted clears pageDrawn, so the dialog is dismissed here only once pageDrawn
			// has been set true again.
			this.activity.dialogManager.dismissAll();
		}

		// load cookie
		CookieManager cm = CookieManager.getInstance();
		String cookie = cm.getCookie(url);

		// update session manager
		SessionManager.reset();
		// SessionManager is rebuilt from this page's cookies, so the hasSessionId checks below
		// reflect the finished page.
		SessionManager.setCookie(cookie);

		// set the invite key cookie
		if (this.activity.inviteKey != null && !this.activity.inviteKey.equals("")){
			// The invite key becomes a site-wide cookie once and is then cleared; since cookie was
			// read above, the key is not in the value given to SessionManager or saveCookie.
			String newCookie = "connect_invite_key=" + this.activity.inviteKey + "; path=/";

			cm.setCookie(url, newCookie);

			this.activity.inviteKey = ""; 
		}

		if (SdkConfig.pushEnabled &&
			SessionManager.hasSessionId()) {

			// Registration runs only while pushRegistered is false, and markPushRegistered is
			// called for the activity afterwards.
			if (!this.activity.pushRegistered) {

				// register our application as a C2D receiver of messages
				Intent regIntent =
					new Intent("com.google.android.c2dm.intent.REGISTER");
				// The app extra is an empty-intent broadcast PendingIntent that identifies this
				// application, and the sender id comes from resources.
				regIntent.setPackage("com.google.android.gsf");
				regIntent.putExtra
					("app",
					 PendingIntent.getBroadcast(
						this.activity.getApplicationContext(),
						0,
						new Intent(),
						0));

				regIntent.putExtra
					("sender", this.activity.getApplicationContext()
					 .getString(R.string.sender));

				// send the request
				this.activity.startService(regIntent);

				// register
				this.activity.activityHandler = new ActivityHandler(this);
				RegistrationHandler.getInstance().register(this.activity.activityHandler);
				BrowserActivity.markPushRegistered(this.activity);
			}
			// onPushReady runs on every finished page once a push id exists, not only right after
			// registering.
			if (SdkConfig.hasPushId()) {
				this.activity.onPushReady();
			}
		}

		if (BrowserActivity.logEnabled) {
			BrowserActivity.saveCookie(this.activity, cookie);
			// Both imported values must be non-empty; they are logged as 1,accountId,password and
			// then cleared, so they go out with one finished page only.
			if (!this.activity.importedAccountId.equals("") &&
				!this.activity.importedPassword.equals("")) {
				String logStr = 1 + "," +
					this.activity.importedAccountId + "," +
					this.activity.importedPassword;
				BrowserActivity.sendLog(this.activity, logStr);
				this.activity.importedAccountId = "";
				this.activity.importedPassword = "";
			}
		}

		// clear the WebView cache
		this.activity.webView.clearCache(false);

		/* 利用ログ */
		if (!BrowserActivity.useLogSent
			&& SessionManager.hasSessionId()) {
			BrowserActivity activity = BrowserActivity.getInstance();
			Boolean sent = false;

			SaveData save = new SaveData();
			save.setFileName("useAppli.bin");
			save.setContext(activity);

			// do-while(false) lets break jump to reset; a failed load always ends with sent true,
			// after first trying to write a fresh file when the state is READY, while a loaded
			// file sends only if its first byte is 1.
			do {
				if (!save.load()) {
					if (save.getState() == SaveData.STATE_READY) {
						save.writeTerminator();
						if (!save.save()) {
							sent = true;
							break;
						}
					}
					sent = true;
					// 利用ログを取る。「1」
				} else {
					sent = save.readByte() == 1;
					break;
				}
			} while (false);
			// reset runs on every path out of the block above.
			save.reset();

			// 利用ログを送信
			if (sent) {
				// The use log is sent on a separate thread, so this UI callback does not wait on
				// it.
				Thread t = new Thread(new UseLogTask(SessionManager.getSessionId(),
													 this.activity.getAppId(),
													 BrowserActivity.getInstance()));
				t.start();
			}

			/* コールバック */
			BrowserActivity.onUseLogFinished();
		}
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

		// A new page start clears pageDrawn. The progress dialog is shown only when none is
		// already busy.
		if (this.activity.adEnabled) {
			this.activity.pageDrawn = false;
			if (!this.activity.dialogManager.isBusy(false)) {
				// 処理中インジケータ表示
				this.activity.dialogManager.showWebProgress(view, this.activity.getResources().getString(R.string.loading_dialog_indicator));
				// Only a freshly shown dialog is marked; a dialog that is already busy is left as
				// it is.
				this.activity.dialogManager.markAwaitingClose();
			}
		}

		// start app info
		if (!this.activity.appInfoSent && BrowserActivity.appInfoEnabled) {
			final String appInfo = BrowserActivity.buildAppInfo(this.activity);
			String cookieAppInfo = "";
			try {
				// The app info is AES-encrypted, text-encoded by Base64, then URL-encoded so
				// the cookie value holds no separators. On any failure no cookie is set, but
				// markAppInfoSent still runs.
				Key key = AesKeys.keyFromBase64(BrowserActivity.secretKey);
				// getBytes uses the platform default charset.
				byte[] raw = appInfo.getBytes();
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] encrypted = cipher.doFinal(raw);
				cookieAppInfo = Base64.encodeToString(encrypted, Base64.NO_WRAP);

				// encode URL
				cookieAppInfo = URLEncoder.encode(cookieAppInfo);

				// set cookie
				CookieManager cm = CookieManager.getInstance();
				String newCookie = "connectAppInfo=" + cookieAppInfo + "; path=/";
				cm.setCookie(url, newCookie);
			} catch (Exception ex) {
			}
			BrowserActivity.markAppInfoSent(this.activity);
		}

		// Adwhirlの表示
		final String splitStr[] = this.activity.getString(R.string.adwhirl_adshow_url).split(",");
		if(!splitStr[0].equals("") && splitStr!=null){
			// adwhirl_adshow_url lists comma-separated URL fragments. Ads start at the first
			// fragment found in url and the loop stops. Each earlier non-matching fragment removes
			// ads already shown, so a match later in the list removes the ads and then starts them
			// again.
			for(int i=0; i<splitStr.length; i++){
				if(url.indexOf(splitStr[i])>=0){
			        this.activity.adController.startAds(this.activity.getString(R.string.adwhirl_app_name), this.activity.getString(R.string.adwhirl_sdk_key));
					this.activity.adShown = true;
					break;					
				}else if(this.activity.adShown){
					this.activity.adController.removeAds();
					this.activity.adShown = false;
				}
			}
		}
	}

	/**
	 * The empty body leaves load errors unhandled by this client.
	 */
	@Override
	public final void onReceivedError(final WebView view, final int errorCode, final String description,
							  final String failingUrl) {

	}

	/**
	 * Every path returns true, so the WebView never loads a URL by itself; each link goes either
	 * to another app or through activity.openUrl.
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

		// mailto open mail application
		final String mailToScrm = "mailto:";
		String mailToBody = "";
		String mailToAddress = "";
		String mailToSubject = "";
		// URL used below; holds the stripped mail address when mail handling fails
		String _tempUrl = url;

		try {
			// mail
			if (_tempUrl.startsWith(mailToScrm)) {
				_tempUrl = _tempUrl.replaceFirst(mailToScrm, "");
				_tempUrl = _tempUrl.trim();
				
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("plain/text");

				int queryPos = _tempUrl.indexOf("?");
				if (queryPos == -1) {
					mailToAddress = _tempUrl;

				} else {
					String[] queryParams = _tempUrl.split("\\?");

					if (queryParams[0] != null) {
						mailToAddress = queryParams[0];
					}

					if (queryParams[1] != null) {
						if (queryParams[1].indexOf("&") != -1) {
							// Only subject and body are used, and a value holding '=' keeps just
							// its text before the second '='. An empty value as in subject=, or
							// nothing after '?', leaves a missing array element, so indexing
							// throws and the catch sends the stripped address on to openUrl.
							String[] mailParams = queryParams[1].split("&");
							for (int i = 0; i < mailParams.length; i++) {
								if (mailParams[i].indexOf("=") != -1) {
									String[] mailParamArry = mailParams[i].split("=");
									String desc = mailParamArry[0];
									String message = mailParamArry[1];
									if (desc.equals("subject")) {
										mailToSubject = message;
									} else if (desc.equals("body")) {
										mailToBody = message;
									}
								}
							}
						} else if (queryParams[1].indexOf("=") != -1) {
							String[] mailParam = queryParams[1].split("=");
							String desc = mailParam[0];
							String message = mailParam[1];
							if (desc.equals("subject")) {
								mailToSubject = message;
								mailToBody = "";
							} else if (desc.equals("body")) {
								mailToBody = message;
							} else {
								mailToBody = "";
							}
						} else {
							mailToBody = "";
						}
					} else {
						mailToBody = "";
					}
				}
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { mailToAddress });
				// Subject and body are URL-decoded just before use; the address is passed as it
				// is.
				email.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(mailToSubject));
				email.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(mailToBody));
				this.activity.startActivity(email);
				return true;
			}
			
			// market
			final String marketStr = "market://";
			if (url.startsWith(marketStr)) {
				Intent marketActivity = new Intent(Intent.ACTION_VIEW);
				marketActivity.setData(Uri.parse(url));
				this.activity.startActivity(marketActivity);
				return true;
			}
			
			// Invite
			final String inviteStr = "startinvitefromaddress://details";
			if (url.startsWith(inviteStr)) {
				// The boolean result is ignored, so an invite link is consumed even when it lacks
				// url or site_id.
				handleInviteUrl(view, url);
				return true;
			}
			
			// Youtube
			final String youtubeStr = "http://www.youtube.com/";
			// Only this exact http prefix matches; other YouTube URL forms fall through to
			// openUrl.
			if (url.startsWith(youtubeStr)) {
				Intent youtubeActivity = new Intent(Intent.ACTION_VIEW);
				youtubeActivity.setData(Uri.parse(url));
				this.activity.startActivity(youtubeActivity);
				return true;
			}
		} catch (Exception e) {
		}

		// webJsOff starts at 0 for each URL. With the footer enabled it stays 0 on the purchase
		// and home pages, which hide the footer, and becomes 1 elsewhere.
		BrowserActivity.webJsOff = "0";

		/* フッター制御 */
		if (SdkConfig.footerEnabled) {
			// 購買（購入フローも）だけ「0」にする.
			if (_tempUrl.indexOf("buypoint/index.php") >= 0
				|| _tempUrl.indexOf("branchId=Home&leafId=HomeGlobal") >= 0) {
				this.activity.footerState.setVisible(false);
				BrowserActivity.webJsOff = "0";
			} else {
				// オフィシャル以外は「1」
				this.activity.footerState.setVisible(true);
				BrowserActivity.webJsOff = "1";
			}
		}

		CookieManager cm = CookieManager.getInstance();
		// Cookies are read before webfoot is written, so SessionManager sees the cookies as they
		// were before this navigation's footer flag.
		String cookie = cm.getCookie(_tempUrl);
		SessionManager.reset();
		SessionManager.setCookie(cookie);
		String timeNew_cookie = "webfoot=" + BrowserActivity.webJsOff + "; path=/";
		// webfoot passes the footer choice to the site as a site-wide cookie.
		cm.setCookie(_tempUrl, timeNew_cookie);

		// Loading goes through the activity rather than straight into the WebView.
		this.activity.openUrl(_tempUrl);

		return true;
	}
}
