/*
 * Forwards a device registration id from a received broadcast to the RegistrationHandler
 * singleton, as a message with what 0 and the id as obj. Broadcasts without registration_id are
 * ignored.
 */
package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * プッシュセンタからのメッセージを受け取る
 * 
 */
public class C2DMRegisterReceiverBase extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// 端末登録IDの取得
		String registrationId = intent.getStringExtra("registration_id");

        if (registrationId != null) {
            // ハンドラのインスタンスを取得
            RegistrationHandler rh = RegistrationHandler.getInstance();

            // 送信するメッセージを作る
            Message info = new Message();
            info.what = 0; // 番号
            info.obj = registrationId; // 登録ID

            // Handlerに送信
            rh.send(info);
        }
    }
}
