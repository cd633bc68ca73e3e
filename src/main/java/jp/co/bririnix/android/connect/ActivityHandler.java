/*
 * Forwards each message this Android Handler receives to BrowserActivity.dispatchMessage, together
 * with the activity held by the web client.
 */
package jp.co.bririnix.android.connect;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler {

	private InviteWebViewClient webClient;

	ActivityHandler(InviteWebViewClient webClient) {
		this.webClient = webClient;
	}

	@Override
	public final void handleMessage(Message msg) {
		BrowserActivity.dispatchMessage(this.webClient.activity, msg);
	}
}
