/*
 * Reply handler for browser posts. Success and failure are both accepted and ignored, so nothing
 * follows the reply.
 */
package jp.co.bririnix.android.connect;

import jp.co.bririnix.android.connect.net.PostResponseHandler;

final class BrowserPostCallback extends PostResponseHandler
{

	private BrowserActivity activity;

	BrowserPostCallback(BrowserActivity activity)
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
