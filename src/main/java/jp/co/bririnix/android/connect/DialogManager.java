/*
 * Shows at most one dialog at a time and reports the user's answer through an integer state that
 * callers poll with getState. Each show method returns early while an alert or progress dialog is
 * visible. Otherwise it stamps lastShownTime, builds the dialog and sets state 1. The listeners in
 * this package then write state and clear awaitingClose directly. clear() resets everything to
 * state 0, while dismissAll only hides the progress dialog.
 */
package jp.co.bririnix.android.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebView;

public final class DialogManager {

	private Context context;
	/**
	 * Package-private so the listeners can write it: 0 after construction or clear, 1 while a
	 * dialog is up, 2 for a positive, confirm or purchase click, 3 for a negative click, and 5 for
	 * a cancelled purchase alert.
	 */
	int state;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	/**
	 * Set by markAwaitingClose and cleared by the listeners, dismissAll and clear; isBusy(false)
	 * counts it as busy even when no dialog is on screen.
	 */
	boolean awaitingClose = false;
	/**
	 * Milliseconds of the last successful show call; BackCancelProgressDialog compares against it
	 * to allow back only after 10 seconds.
	 */
	long lastShownTime;

	public DialogManager(Context context) {
		this.context = context;
		state = 0;
		alertDialog = null;
		progressDialog = null;
	}

	private boolean isShowing()
	{
		boolean ret = false;
		if(alertDialog != null){
			if(alertDialog.isShowing() == true){
				ret = true;
			}
		}
		if(progressDialog != null){
			if(progressDialog.isShowing() == true){
				ret = true;
			}
		}
		return ret;
	}

	public final void markAwaitingClose() {
		awaitingClose = true;
	}

	/**
	 * Webプログレスを表示する
	 *
	 * @param view WebView
	 * @param msg 表示メッセージ
	 */
	public final void showWebProgress(WebView view, String msg) {
		// A visible dialog makes this call a silent no-op that leaves state as it was, so callers
		// cannot tell from state whether anything new appeared.
		if (isShowing() == true) {
			return;
		}

		// A progress dialog that is no longer showing, such as one hidden by dismissAll, is
		// dismissed again and dropped before the new one replaces it.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		lastShownTime = System.currentTimeMillis();

		progressDialog = new BackCancelProgressDialog(this, context, view);
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		state = 1;
	}

	/**
	 * ボタン付きのプログレスダイアログを表示する
	 * @param msg 表示メッセージ
	 */
	public final void showProgress(String msg) {
		if (isShowing() == true) {
			return;
		}

		lastShownTime = System.currentTimeMillis();

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setButton("完了", new CompleteButtonListener(this));
		progressDialog.setButton2("不正データ", new InvalidDataButtonListener(this));
		progressDialog.setButton3("通信エラー", new CommErrorButtonListener(this));
		progressDialog.show();
		state = 1;
	}

	public final void showAlert(String message, String buttonText) {
		if (isShowing() == true) {
			return;
		}

		lastShownTime = System.currentTimeMillis();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(buttonText, new ConfirmClickListener(this));
		alertDialog = builder.create();
		alertDialog.show();
		state = 1;
	}

	public final void showConfirm(String message, String positiveText, String negativeText) {
		if (isShowing() == true) {
			return;
		}

		lastShownTime = System.currentTimeMillis();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(positiveText, new PositiveButtonListener(this));
		builder.setNegativeButton(negativeText, new NegativeButtonListener(this));
		alertDialog = builder.create();
		alertDialog.show();
		state = 1;
	}

	public final void showPurchaseAlert(BrowserActivity activity, String message, String buttonText)
	{
		if (isShowing() == true) {
			return;
		}

		lastShownTime = System.currentTimeMillis();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// Unlike the other alerts, this one is cancelable, so back goes through CancelListener and
		// ends as state 5 instead of 2.
		builder.setCancelable(true);
		builder.setOnCancelListener(new CancelListener(this));
		builder.setPositiveButton(buttonText, new PurchaseButtonListener(this, activity));
		alertDialog = builder.create();
		alertDialog.show();
		state = 1;
	}

	/**
	 * Returns true while a dialog shows, and when flag is false a pending awaitingClose also
	 * counts; with nothing on screen and awaitingClose set, isBusy(false) is true and isBusy(true)
	 * is false.
	 */
	public final boolean isBusy(boolean flag)
	{
		boolean ok = isShowing();
		if(flag != true){
			if(awaitingClose){
				ok = true;
			}
		}
		return ok;
	}

	public final void dismissAll()
	{
		// Hides only the progress dialog and keeps its reference and the state value; an alert
		// stays up, unlike with clear().
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		awaitingClose = false;
	}

	public final void showWaiting(String message)
	{
		if (isShowing() == true)
		{
			return;
		} else {
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

			lastShownTime = System.currentTimeMillis();

			// The same spinner as showProgress but with no buttons and not cancelable, so only
			// dismissAll or clear can close it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
			state = 1;
			return;
		}
	}


	public final int getState() {
		return state;
	}

	/**
	 * Nulls both references after dismissing, so the next show call always builds fresh dialogs.
	 */
	public final void clear() {
		state = 0;
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		alertDialog = null;
		progressDialog = null;
		awaitingClose = false;
	}

}
