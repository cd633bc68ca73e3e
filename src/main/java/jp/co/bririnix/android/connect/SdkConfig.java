/*
 * Process-wide SDK settings held in static fields. loadConfig parses the connectsdkcfg string
 * resource once into three feature flags. storePushId, clearPushId, hasPushId and getPushId manage
 * a single push ID taken from launch intents. AppliActivity.onCreate calls loadConfig and then
 * storePushId, so both run for every such activity created.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Intent;

import java.util.StringTokenizer;

import jp.co.bririnix.moecurenet.R;

/**
 * SDK環境設定保持クラス
 */
public final class SdkConfig {
	/** Googleアカウントを添付するか      true:する false:しない */
	public static boolean googleAccountEnabled = true;
	/** プッシュ通知の機能を使用するか    true:する false:しない */
	public static boolean pushEnabled = true;
	/** フッターの共通アイコン表示機能を使用するか    true:する false:しない */
	public static boolean footerEnabled = true;
	/** 設定は読込済みか         true:読込済み false:未読込 */
	private static boolean configLoaded = false;
	/** プッシュ通知ID */
	private static String pushId = null;

	/**
	 * プッシュIDを取得する
	 * 
	 * @return プッシュID
	 */
	public static String getPushId() {
		return pushId;
	}

	/**
	 * 文字列リソース connectsdkcfg から設定を読み込む
	 * 
	 * @param activity
	 */
	public static void loadConfig(Activity activity) {
		// Load config
		String config = "";
		// The resource is read on every call, but only the first call parses it.
		config = activity.getString(R.string.connectsdkcfg);

		if (!configLoaded) {
			try {
				// Parse
				StringTokenizer token = new StringTokenizer(config,
						" \t\n\r\f,:;<=>", false);
				// The delimiters are whitespace, comma, colon, semicolon, <, = and >, so
				// "GOOGLE_ACCOUNT=ON, PUSH_NOTIFICATION:no" yields the tokens GOOGLE_ACCOUNT, ON,
				// PUSH_NOTIFICATION and no, setting the first flag true and the second false.
				if (config.length() > 0) {
					while (token.hasMoreTokens()) {

						String xKey = token.nextToken();

						// Unrecognised tokens are skipped one at a time, so a value after an
						// unknown key is itself tested as a key; a known key with no token after
						// it throws, and the empty catch keeps the flags already set.
						if (xKey.equals("GOOGLE_ACCOUNT")) {
							String xVal = token.nextToken();
							googleAccountEnabled = parseFlag(xVal);

						} else if (xKey.equals("PUSH_NOTIFICATION")) {
							String xVal = token.nextToken();
							pushEnabled = parseFlag(xVal);
						} else if (xKey.equals("APPLICATION_FOOTER")) {
							String xVal = token.nextToken();
							footerEnabled = parseFlag(xVal);
						}
					}
				}
			} catch (Exception e) {
			}
			// Set even when parsing threw, so the configuration is never parsed again, and flags
			// never reached keep their true defaults.
			configLoaded = true;
		}
	}

	/**
	 * Intent からプッシュIDを取り出して保存する
	 * 
	 * @param intent
	 */
	public static void storePushId(Intent intent) {
		// A missing push_id extra leaves any earlier ID in place; only clearPushId removes it.
		String pid = intent.getStringExtra("push_id");
		if (pid != null) {
			pushId = "";
			pushId +=  pid;
		}
	}

	/**
	 * 文字列の値をboolean値に変換する
	 * 
	 * @param xVal
	 *            on/off 文字列
	 * @return 文字列に対応するboolean値
	 */
	private static boolean parseFlag(String xVal) {
		// Matching is exact and case-sensitive: true, TRUE, ON and YES give true, while on, yes,
		// True or any other text gives false.
		boolean xFlag = false;
		xFlag |= xVal.equals("true");
		xFlag |= xVal.equals("TRUE");
		xFlag |= xVal.equals("ON");
		xFlag |= xVal.equals("YES");
		return xFlag;
	}
	
	public static void clearPushId() {
		pushId = null;
	}
	
	public static boolean hasPushId() {
		return pushId != null;
	}
}
