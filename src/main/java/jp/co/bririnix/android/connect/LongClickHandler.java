/*
 * Long-press handler for the browser's WebView: it sends a synthetic left-shift key-down to the
 * view, reads the hit-test result, and then leaves the event unconsumed.
 */
package jp.co.bririnix.android.connect;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

final class LongClickHandler implements View.OnLongClickListener {

	private BrowserActivity activity;

	LongClickHandler(BrowserActivity activity) {
		this.activity = activity;
	}

	public final boolean onLongClick(View view) {

		// The cast requires that this listener is only set on a WebView.
		WebView webview = (WebView) view;
		webview.getHitTestResult();
		try
		{
			// Any failure while dispatching the key event is rethrown as an unchecked
			// AssertionError instead of being ignored.
			KeyEvent keyevent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			keyevent.dispatch(webview);
		} catch (Exception exception)
		{
			throw new AssertionError(exception);
		}
		webview.getHitTestResult().getExtra();
		// Returning false leaves the long click unconsumed, so the view's default long-press
		// handling still runs.
		return false;
	}

}
