/*
 * WebChromeClient that copies page-load progress into the browser layout's progress bar and hides
 * the bar's wrapper once loading reaches 100.
 */
package jp.co.bririnix.android.connect;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import jp.co.bririnix.moecurenet.R;

final class ProgressChromeClient extends WebChromeClient  {

	private BrowserActivity activity;

    ProgressChromeClient (BrowserActivity activity){
		this.activity = activity;
	}

	public final void onProgressChanged(WebView view, int newProgress) {
		// Both views are looked up on every progress event, so the activity's layout must contain
		// both ids.
		View progressBarWrapper = activity.findViewById(R.id.progress_bar_wrapper);
		ProgressBar progressBar = activity.findViewById(R.id.progress_bar);

		progressBar.setMax(100);
		progressBar.setProgress(newProgress);

		// Anything below 100 shows the wrapper again: 40 shows a bar at 40 of 100, and a later 100
		// hides it.
		if (newProgress == 100) {
			progressBarWrapper.setVisibility(View.GONE);
		} else {
			progressBarWrapper.setVisibility(View.VISIBLE);
		}
	}

}
