/*
 * A plain record whose two strings start empty rather than null, with the numeric fields at zero.
 */
package jp.co.bririnix.ToolAdvKit;

public final class ItemInfo {
    private CanvasView owner = null;
    public String label = "";
    public String url = "";
    public int level;
    public int score;
    public int rank;
    public ItemInfo(CanvasView owner) {
        this.owner = owner;
        this.label = "";
        this.url = "";
    }
}
