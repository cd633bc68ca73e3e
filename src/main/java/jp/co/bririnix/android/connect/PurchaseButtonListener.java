/*
 * Click handler for the purchase alert's button: it records state 2, clears awaitingClose, and
 * then has the BrowserActivity start point purchase with its own parameters.
 */
package jp.co.bririnix.android.connect;

import android.content.DialogInterface;

final class PurchaseButtonListener implements DialogInterface.OnClickListener
{

	private DialogManager dialogOwner;
	private final BrowserActivity browser;

	PurchaseButtonListener(DialogManager dialog, BrowserActivity activity)
	{
		dialogOwner = dialog;
		browser = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialogOwner.state = 2;
		dialogOwner.awaitingClose = false;
		// State is written before this call, so a caller polling getState already sees 2 while the
		// purchase activity is being started.
		browser.startPointPurchaseActivity(browser.getPointPurchaseParams());
	}

}
