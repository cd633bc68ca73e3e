/*
 * Holds whether the browser footer is shown. It starts hidden, and showFooter reads visible.
 */
package jp.co.bririnix.android.connect;

final class FooterState {

	final BrowserActivity browser;
    boolean visible;

    public FooterState(BrowserActivity activity){
		browser = activity;
        visible = false;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

}
