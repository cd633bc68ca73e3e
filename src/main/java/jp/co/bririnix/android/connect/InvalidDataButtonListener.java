/*
 * Shares its owner's state field with the other button listeners, so the last pressed button
 * decides the value. Here it is 3, distinct from complete (2) and communication error (4).
 */
package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

/**
 * Dialog click handler for the "不正データ" (invalid data) button; it reports the press by setting the owner's state to 3.
 */
final class InvalidDataButtonListener implements DialogInterface.OnClickListener {

	private DialogManager owner;
	
	InvalidDataButtonListener(DialogManager dialogManager) {
		this.owner = dialogManager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The state is set, then dismissAll closes the progress dialog and clears awaitingClose.
		this.owner.state = 3;
		this.owner.dismissAll();
}
}
