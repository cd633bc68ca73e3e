/*
 * Spinner dialog built by DialogManager.showWebProgress that ties the back key to the WebView
 * being loaded. It reads the owner's lastShownTime to decide whether to honour back. Because
 * super.onBackPressed is never called, a press inside the waiting window is swallowed and the
 * dialog stays up.
 */
package jp.co.bririnix.android.connect;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebView;

/**
 * Webリソース読み込み中（プログレスダイアログ）のコントローラ
 * 
 */
final class BackCancelProgressDialog extends ProgressDialog {

	/** ダイアログマネージャ */
	private DialogManager owner;

	/** Web View */
	private final WebView webView;
	
	BackCancelProgressDialog(DialogManager dialog, Context context, WebView view)
	{
		super(context);
		owner = dialog;
		webView = view;
	}

	/**
	 * プログレスダイアログが表示されている時のバックボタン押下メソッド
	 * 
	 * バックボタンが押下されたらロード中のリソースをStopし、
	 * ブラウザ戻るを行ってプログレスダイアログをキャンセルする。
	 * 
	 */
    @Override
    public final void onBackPressed() {
		// プログレスダイアログ表示から10秒以上経過した場合のみ戻れる
		if (System.currentTimeMillis() - owner.lastShownTime > 10000L) {
			// With lastShownTime t, a press at t+4000 ms is ignored, while one at t+10001 ms stops
			// the load, steps the WebView back one page and cancels this dialog.
			webView.stopLoading();
			webView.goBack();
			cancel();
		}
    }
}
