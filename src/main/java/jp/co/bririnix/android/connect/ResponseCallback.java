package jp.co.bririnix.android.connect;

import android.util.Base64;

import jp.co.bririnix.android.connect.net.JsonWrapper;
import jp.co.bririnix.android.connect.net.PostResponseHandler;

/**
 * Handles the pending-flag request; pending ends false on failure and true after any success
 * callback.
 */
final class ResponseCallback extends PostResponseHandler {

	private BrowserPendingFlag owner;
	
	ResponseCallback(BrowserPendingFlag pendingFlag) {
		this.owner = pendingFlag;
	}

	@Override
	public final void onFailure() {
		this.owner.pending = false;
	}
	
	@Override
	public final void onSuccess(final String response) {
		String str = "";

		try {
			// The response body is Base64 text that decodes to JSON.
			byte[] decoded = Base64.decode(response, Base64.DEFAULT);
			final String body = new String(decoded);
				
			final JsonWrapper response_data = new JsonWrapper();
			if (response_data.parse(body)) {
				this.owner.browser.parsedItems = BrowserActivity.parseItems(response_data);
				BrowserActivity.lastParsedItems = this.owner.browser.parsedItems;
				str = " : " + this.owner.browser.parsedItems[0];
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
				
		this.owner.pending = true;
		// This runs even when decoding or parsing failed, with parsedItems left unchanged.
		BrowserActivity.onResponseReceived(this.owner.browser);
	}
}
