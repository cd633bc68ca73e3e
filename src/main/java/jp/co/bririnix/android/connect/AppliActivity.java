/*
 * Base Activity that connects an app to the portal through BrowserActivity. onCreate loads
 * SdkConfig and stores any push ID from the launching intent. onStart reads the session ID and the
 * other-app launch data from that same intent. startBrowser opens BrowserActivity with request
 * code 0, and onActivityResult takes the session ID and boot parameters back from its result. The
 * static fields are shared by every instance and hold whatever the last started activity read.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.bririnix.moecurenet.R;

/**
 * アプリ基本クラス
 */
public class AppliActivity extends Activity {
	/** 他アプリから起動されたか */
	private static String startedFromOtherApp = "";
	/** 他アプリからのCONNECTセッションID */
	private static String connectSessionIdFromOtherApp = "";
	/** 他アプリからの付加情報 */
	private static String otherAppExtra = "";
	/** 呼び出し済フラグ   true:呼び出し済 false:未呼び出し */
	private static boolean s_isCalled = false;

	/** connect セッションID */
	private String connectSessionId = "";
	/** ブートパラメータ */
	private String bootParams = "";
	/** connect2拡張パラメータ */
	private String connectAtoBIkey = "";

	/**
	 * SDK設定を読み込み、起動Intentのプッシュを保存する
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 環境設定を取得
		SdkConfig.loadConfig(AppliActivity.this);
		// プッシュIDを取り出して保存
		SdkConfig.storePushId(getIntent());
	}

	/**
	 * Connectセッションの取得
	 */
	private void readSessionId(Intent intent) {
        if(intent != null){
            Bundle extras = intent.getExtras();
            if(extras != null){
                // Bundle.getString returns null for a missing key, so extras without
                // connectBtoASessionId leave connectSessionId null, not empty.
                this.connectSessionId = extras.getString("connectBtoASessionId");
            }
        }
	}

	/**
	 * ブラウザ呼び出しフラグのクリア
	 */
	public static void resetBrowserFlag() {
		// Writes a static field of BrowserActivity, so the change is not tied to this activity
		// instance.
		BrowserActivity.browserStarted = false;
	}

	/**
	 * 他アプリから起動されたかを返す 他アプリから、このアプリが起動されたかを判定します
	 *
	 * @return 他アプリからの呼び出しならtrueを返す
	 */
	public static boolean hasStartedFromOtherApp() {
		// Checks for null first because onStart copies the extra straight from the Bundle; extras
		// without startedFromOtherApp store null, and this then returns false.
		if (startedFromOtherApp != null && !startedFromOtherApp.equals("")) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * 他アプリから起動された場合の、セッションIDを取得する
	 *
	 * @return セッションID
	 */
	public static String getSessionIdFromOtherApp() {
		return connectSessionIdFromOtherApp;
	}

	/**
	 * 他アプリからの引き継ぎ情報を取得する
	 *
	 * @return 引き継ぎ情報
	 */
	public static String getOtherAppExtra(){
		return otherAppExtra;
	}

	/**
	 * ブラウザを起動する
	 *
	 * @param url
	 *            表示URL
	 */
	public final void startBrowser(final String url) {

		Intent intent = new Intent(AppliActivity.this, BrowserActivity.class);
		// Every launch carries connectAtoBStartAppli; the URL and ikey extras are added only when
		// non-empty, so a null or empty url adds no URL extra.
		intent.putExtra("connectAtoBStartAppli", "true");

		if (url != null && !url.equals("")) {
			intent.putExtra("connecAtoBtUrl", url);
		}

		if (!this.connectAtoBIkey.equals("")) {
			intent.putExtra("connectAtoBIkey", connectAtoBIkey);
		}

		// Request code 0 is the value onActivityResult checks, so both places must change
		// together.
		startActivityForResult(intent, 0);
	}

	/**
	 * connectアプリIDの取得
	 *
	 * @return アプリID
	 */
	public final String getAppId() {
		return getString(R.string.connect_app_id);
	}

	/**
	 * connectセッションIDの取得
	 *
	 * @return セッションID
	 */
	public final String getSessionId() {
		return this.connectSessionId;
	}

	/**
	 * ブラウザからの戻り値を受け取る
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to the browser request updates anything; any other result keeps
		// the previous session ID and boot parameters.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				readSessionId(data);
	            if(data != null){
	                Bundle extras = data.getExtras();
	                if(extras != null){
	                    this.bootParams = extras.getString("connectBtoABootParams");
	                }
	            }
			}
		}
	}

	/**
	 * 起動IntentからCONNECTセッションIDを参照する
	 */
	@Override
	protected void onStart() {
		super.onStart();

		readSessionId(getIntent());

        Intent intent = getIntent();
        if(intent != null) {
            Bundle extras = intent.getExtras();

            if(extras != null){
                // These statics change only when the intent has extras; a start without extras
                // keeps the earlier values, and a missing key stores null.
                startedFromOtherApp = extras.getString("startedFromOtherApp");
                connectSessionIdFromOtherApp = extras.getString("connectBtoASessionId");
            }
        }

	}

}
