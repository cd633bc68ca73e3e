/*
 * Picture listener on the browser WebView that marks the activity's page as drawn on every new
 * picture. While the dialog manager is busy, including a pending awaitingClose, it reports the
 * current URL to onPageRendered and then hides the progress dialog.
 */
package jp.co.bririnix.android.connect;

import android.graphics.Picture;
import android.webkit.WebView;

final class NewPictureListener implements WebView.PictureListener  {

	private BrowserActivity activity;

    NewPictureListener(BrowserActivity activity){
		this.activity = activity;
	}

	public final void onNewPicture(WebView webview, Picture picture) {
		activity.pageDrawn = true;
		// onPageRendered runs before dismissAll, which clears awaitingClose, so later pictures
		// skip this branch unless a dialog is still showing.
		if(activity.dialogManager.isBusy(false) == true)
		{
			activity.onPageRendered(webview.getUrl());
			activity.dialogManager.dismissAll();
		}
	}

}
