package jp.co.bririnix.android.connect;

import java.io.IOException;

import jp.co.bririnix.android.connect.net.JsonWrapper;
import jp.co.bririnix.android.connect.net.ResponseHandler2;
import jp.co.bririnix.android.connect.storage.ByteEncoder;

/**
 * Handles the pending-flag request; pending ends false on failure and true after any success
 * callback.
 */
final class ResponseCallback extends ResponseHandler2 {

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
			// The response body is ByteEncoder text that decodes to JSON.
			byte[] decoded = ByteEncoder.decode(response);
			final String body = new String(decoded);
			str = " : " + body;
				
			final JsonWrapper response_data = new JsonWrapper();
			if (response_data.parse(body)) {
				this.owner.browser.parsedItems = BrowserActivity.parseItems(response_data);
				BrowserActivity.lastParsedItems = this.owner.browser.parsedItems;
				str = " : " + this.owner.browser.parsedItems[0];
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		this.owner.pending = true;
		// This runs even when decoding or parsing failed, with parsedItems left unchanged.
		BrowserActivity.onResponseReceived(this.owner.browser);
	}
}
