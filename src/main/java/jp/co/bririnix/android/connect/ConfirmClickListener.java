/*
 * Click handler for the single button of DialogManager.showAlert; it writes state 2, the same
 * value PositiveButtonListener writes, and clears awaitingClose.
 */
package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener
{

    private DialogManager dialogOwner;

    ConfirmClickListener(DialogManager dialog)
    {
        dialogOwner = dialog;
    }

    public final void onClick(DialogInterface dialog, int which)
	{
        dialogOwner.state = 2;
        dialogOwner.awaitingClose = false;
	}

}
