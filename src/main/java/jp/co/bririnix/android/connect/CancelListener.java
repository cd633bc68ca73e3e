/*
 * Cancel handler registered only by DialogManager.showPurchaseAlert: it records state 5 and clears
 * awaitingClose, so isBusy(false) stops reporting busy on that account.
 */
package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
    private DialogManager dialogOwner;

    CancelListener(DialogManager dialog)
    {
        dialogOwner = dialog;
    }

	@Override
    public final void onCancel(DialogInterface dialog)
	{
        dialogOwner.state = 5;
        dialogOwner.awaitingClose = false;
	}

}
