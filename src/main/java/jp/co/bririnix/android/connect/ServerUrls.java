/*
 * Holds parallel tables of portal URLs and host names, three entries each, and selects one column
 * with the shared static serverIndex. The getters and the public final arrays are all read with
 * the current index, so changing serverIndex switches every endpoint at once. appendAppId adds the
 * app ID query parameter to a URL.
 */
package jp.co.bririnix.android.connect;

/**
 * サーバーURL設定
 *
 */
public final class ServerUrls {
	/** サーバー選択（各URL配列の添字） */
	public static int serverIndex = 0;

	/** URL:ログイン */
	private static String[] loginUrls = {
			"https://portal.example/index.php?branchId=Login&leafId=LoginTop",
			"",
			"http://staging.example/connect/index.php?branchId=Login&leafId=LoginTop",
	};

	/** URL:アフェリエイト  */
	private static String[] affiliateUrls = {
			"http://affiliate.example/aff_front/index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8",
			"",
			"http://staging.example/aff_front/index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8",
	};

	/** URL:オープニング */
	private static String[] firstViewUrls = {
			"http://portal.example/index.php?branchId=General&leafId=FirstView",
			"",
			"http://staging.example/connect/index.php?branchId=General&leafId=FirstView",
	};

	/** URL:API-登録 */
	public static final String addAppUrls[] = {
			"http://api.portal.example/index_api.php?branchId=ApplicationApi&leafId=AddApp",
			"",
			"http://staging.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=AddApp",
	};

	/** URL:ログイン記録  */
	private static String[] recordLoginUrls = {
			"http://api.portal.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
			"",
			"http://staging.example/connect_api/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
	};

	/** URL:招待 */
	private static String[] inviteUrls = {
			"https://portal.example/ja/index.php?branchId=Invite&leafId=InviteFriendInput",
			"",
			"http://staging.example/php-5.3.5/connect/ja/index.php?branchId=Invite&leafId=InviteFriendInput",
	};

	/** URL:認証遷移 */
	private static String[] relayAuthUrls = {
			"https://portal.example/ja/index.php?branchId=Relay&leafId=Auth",
			"",
			"http://staging.example/php-5.3.5/connect/ja/index.php?branchId=Relay&leafId=Auth",
	};

	/** URL:Googleアカウント認証 */
	public static final String googleAuthUrls[] = {
			"http://portal.example/ja/index.php?branchId=Relay&leafId=GoogleAuth",
			"",
			"http://staging.example/connect/ja/index.php?branchId=Relay&leafId=GoogleAuth",
	};

	/** URL:プッシュID登録 */
	public static final String pushRegisterUrls[] = {
			"http://api.portal.example/index_api.php?branchId=ApplicationApi&leafId=PushRegister",
			"",
			"http://staging.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=PushRegister",
	};

	/** URL:フッター */
	public static final String footerUrls[] = {
			"http://api.portal.example/index_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData",
			"",
			"http://staging.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData",
	};

	/** ホスト*/
	private static String[] hostNames = {
			"portal.example",
			"",
			"staging.example",
	};

	/** URL:アンケートトークン送信 */
	public static final String surveyPushUrls[] = {
			"http://api.portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=Push",
			"",
			"http://staging.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=Push",
	};

	/** URL:アンケートトークン送信(Login) */
	public static final String surveyPushLoginUrls[] = {
			"http://api.portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin",
			"",
			"http://staging.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin",
	};

	/** URL:ログイン */
	public static String getLoginUrl() {
		// serverIndex must be 0, 1 or 2, because every table has exactly three entries; any other
		// value throws ArrayIndexOutOfBoundsException here and in each getter.
		String url = loginUrls[serverIndex];
		return url;
	}

	/**
	 * Requires a non-null url; appId is appended exactly as given, with no encoding.
	 */
	public static String appendAppId(String url, String appId) {
		String sReturn;
		
		// A plain substring test, so the name appearing anywhere, even in the path, leaves the URL
		// unchanged.
		if ( !url.contains("connect_app_id")) {
			// The separator depends on whether a query already exists: "/top" with app ID 12
			// becomes "/top?connect_app_id=12", and "/top?a=1" becomes
			// "/top?a=1&connect_app_id=12".
			if ( url.contains("?") ) {
				url += "&";
			} else {
				url += "?";
			}
			url = url + "connect_app_id=" + appId;
			sReturn = url;
		}else {
			sReturn = url;
		}
		return sReturn;
	}

	/** URL:ログイン記録  */
	public static String getRecordLoginUrl() {
		// Like the other getters, it returns the table entry as stored; appendAppId is not
		// applied.
		String url = recordLoginUrls[serverIndex];
		return url;
	}

	/** URL:招待 */
	public static String getInviteUrl() {
		String url = inviteUrls[serverIndex];
		return url;
	}

	/** URL:認証遷移 */
	public static String getRelayAuthUrl() {
		String url = relayAuthUrls[serverIndex];
		return url;
	}

	/** ホスト*/
	public static String getHostName() {
		// Uses the same index as the URL getters, so the host comes from the same column of the
		// tables.
		String sHostName = hostNames[serverIndex];
		return sHostName;
	}
}
