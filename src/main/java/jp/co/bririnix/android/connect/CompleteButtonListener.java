/*
 * PointPurchaseActivity reads state 2 after the agreement dialog closes as the go-ahead to the
 * billing check. Any other value ends its flow.
 */
package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

/**
 * Dialog click handler for the "完了" (complete) button; it reports the press by setting the owner's state to 2.
 */
final class CompleteButtonListener implements DialogInterface.OnClickListener {

	private DialogManager owner;
	
	CompleteButtonListener(DialogManager dialogManager) {
		this.owner = dialogManager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The state is set, then dismissAll closes the progress dialog and clears awaitingClose.
		this.owner.state = 2;
		this.owner.dismissAll();
}
}
