package jp.co.bririnix.android.connect;

import android.util.Base64;

import jp.co.bririnix.android.connect.net.JsonWrapper;
import jp.co.bririnix.android.connect.net.PostResponseHandler;

/**
 * Handles the footer data request; the footer ends hidden on failure and shown after any success
 * callback.
 */
final class ResponseCallback extends PostResponseHandler {

	private FooterState owner;
	
	ResponseCallback(FooterState footerState) {
		this.owner = footerState;
	}

	@Override
	public final void onFailure() {
		this.owner.visible = false;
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
				
		this.owner.visible = true;
		// This runs even when decoding or parsing failed, with parsedItems left unchanged.
		BrowserActivity.onResponseReceived(this.owner.browser);
	}
}
