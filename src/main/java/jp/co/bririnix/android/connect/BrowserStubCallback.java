package jp.co.bririnix.android.connect;

import jp.co.bririnix.android.connect.net.ResponseHandler2;

final class BrowserStubCallback extends ResponseHandler2
{

	private BrowserActivity activity;

	BrowserStubCallback(BrowserActivity activity)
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
