/*
 * A plain record: title starts empty, visible false and tabIndex zero.
 */
package jp.co.bririnix.ToolAdvKit;

public final class PageInfo {
    private CanvasView owner = null;
    public String title = "";
    public boolean visible = false;
    public int tabIndex = 0;

    public PageInfo(CanvasView owner) {
        this.owner = owner;
        this.title = "";
    }
}
