/*
 * Click handler for the negative button of DialogManager.showConfirm: it writes state 3, the only
 * value that marks a negative answer, and clears awaitingClose.
 */
package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

final class NegativeButtonListener implements DialogInterface.OnClickListener
{

    private DialogManager dialogOwner;

    NegativeButtonListener(DialogManager dialog)
    {
        dialogOwner = dialog;
    }

	@Override
    public final void onClick(DialogInterface dialog, int which)
	{
        dialogOwner.state = 3;
        dialogOwner.awaitingClose = false;
	}


}
