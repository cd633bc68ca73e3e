/*
 * Handles a push notification broadcast. It reports the push to the survey endpoint with a POST
 * carrying the session, device and app ids, then launches the activity named in the broadcast with
 * the push id attached. The POST response goes to a handler that does nothing with it.
 */
package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import jp.co.bririnix.android.connect.ServerUrls;
import jp.co.bririnix.android.connect.SessionManager;

/**
 * 通知メッセージ用Receiver
 * 
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// PACKAGE、Activity名、プッシュID、アプリID取得
		String packageName = intent.getStringExtra("package_name");
		String startClass = intent.getStringExtra("start_class");
		String pushID = intent.getStringExtra("push_id");
        String appliID = intent.getStringExtra("appli_id");

		String surveyPushUrl = ServerUrls.surveyPushUrls[ServerUrls.serverIndex];
        // Appended with an ampersand, so it reads as a further query parameter only when the base
        // URL already contains a query.
        surveyPushUrl += "&push_id=" + pushID;
		// POSTのレスポンス用ハンドラを生成
		NotificationResponseHandler responseHandler = new NotificationResponseHandler(this);
		// HTTPTask実行のインスタンス生成
		HttpPostTask httpPostTask = new HttpPostTask(null, surveyPushUrl, responseHandler);
        //パラメータ追加
        if(SessionManager.hasSessionId()){

            String key = "connect_session_id";
            // connect_session_id is sent only when a session exists; term_id and connect_app_id
            // are always added.
            String value = SessionManager.getSessionId();
            httpPostTask.addParam(key, value);
        }
        TelephonyManager tm = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String key = "term_id";
        // getDeviceId requires the platform's READ_PHONE_STATE permission.
        String value = tm.getDeviceId();
        httpPostTask.addParam(key, value);

        key = "connect_app_id";
        value = appliID;
        httpPostTask.addParam(key, value);

		// HTTPTaskを実行する
		httpPostTask.execute(new Void[] {});

		// activityを表示する
		// IntentにパッケージやActivity名、プッシュID格納
		Intent launchIntent = new Intent().setClassName(packageName, startClass);
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is required because a receiver starts the activity from a context that is not
		// an activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.putExtra("push_id", pushID);
		// Startactivity
		context.startActivity(launchIntent);
	}

}
