package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

/**
 * Dialog click handler for button three; it reports the press by setting the owner's state to 3.
 */
final class ButtonThreeListener implements DialogInterface.OnClickListener {

	private DialogManager owner;
	
	ButtonThreeListener(DialogManager dialogManager) {
		this.owner = dialogManager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The state is set, then dismissAll closes the progress dialog and clears dismissed.
		this.owner.state = 3;
		this.owner.dismissAll();
}
}
