package jp.co.bririnix.android.connect;

final class BrowserPendingFlag {

	final BrowserActivity browser;
    boolean pending;

    public BrowserPendingFlag(BrowserActivity activity){
		browser = activity;
        pending = false;
	}

	public final void setPending(boolean pending) {
		this.pending = pending;
	}

}
