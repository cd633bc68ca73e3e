package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

/**
 * Dialog click handler for button two; it reports the press by setting the owner's state to 2.
 */
final class ButtonTwoListener implements DialogInterface.OnClickListener {

	private DialogManager owner;
	
	ButtonTwoListener(DialogManager dialogManager) {
		this.owner = dialogManager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The state is set before refreshState so the refresh runs with the new value.
		this.owner.state = 2;
		this.owner.refreshState();
		
		String state = "push button " + this.owner.state;
}
}
