/*
 * Reply handler for the push-login post sent by onPushReady. Both outcomes are accepted with no
 * further action.
 */
package jp.co.bririnix.android.connect;

import jp.co.bririnix.android.connect.net.PostResponseHandler;

final class PushLoginCallback extends PostResponseHandler
{

	private BrowserActivity activity;

	PushLoginCallback(BrowserActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void onFailure()
	{
	}

	@Override
	public final void onSuccess(String s)
	{
	}
}
