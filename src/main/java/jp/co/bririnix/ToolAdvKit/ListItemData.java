/*
 * A plain record: strings start empty, while the arrays and thumbnail start null and are not sized
 * or allocated here, so anything reading them must handle null until they are assigned.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class ListItemData {
    private CanvasView owner = null;
    public String title = "";
    public String subtitle = "";
    public int [] padding = null;
    public int [] rects = null;
    public int depth;
    public int [] subIds = null;
    public String [] subLabels = null;
    public boolean checked = false;
    public boolean selected = false;
    public int column;
    public int colSpan;
    public int row;
    public int rowSpan;
    public Bitmap thumbnail = null;
    public ListItemData(CanvasView owner) {
        this.owner = owner;
        this.title = "";
        this.subtitle = "";
    }
}
