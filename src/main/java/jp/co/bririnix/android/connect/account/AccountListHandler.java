/*
 * Main-thread Handler that attaches the activity's prepared adapter to its list view on message 0;
 * any other message code is ignored.
 */
package jp.co.bririnix.android.connect.account;

import android.os.Handler;
import android.os.Message;

final class AccountListHandler extends Handler {

	private AccountActivity mActivity;

	AccountListHandler( final AccountActivity aActivity ) {
		mActivity = aActivity;
	}

	@Override
    public final void handleMessage( Message message ) {
        if ( message.what == 0 ) {
        	mActivity.mListView.setAdapter(mActivity.mArrayAdapter);
        }
    }

}
