/*
 * Lets code that checks the dialog manager after a close tell which button was pressed. This one
 * leaves 4, distinct from 2 for complete and 3 for invalid data.
 */
package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

/**
 * Dialog click handler for the "通信エラー" (communication error) button; it reports the press by setting the owner's state to 4.
 */
final class CommErrorButtonListener implements DialogInterface.OnClickListener {

	private DialogManager owner;
	
	CommErrorButtonListener(DialogManager dialogManager) {
		this.owner = dialogManager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The state is set, then dismissAll closes the progress dialog and clears awaitingClose.
		this.owner.state = 4;
		this.owner.dismissAll();
}
}
