/*
 * A plain record of strings, flags, bitmap and arrays. The three strings start empty, while the
 * arrays and icon stay null; hasImage and icon are separate fields, and nothing here keeps them in
 * step.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class MenuItemData {
    private CanvasView owner = null;
    public String name = "";
    public String description = "";
    public String hint = "";
    public boolean enabled = false;
    public boolean hasImage = false;
    public Bitmap icon = null;
    public int width ;
    public int height;
    public int offsetX;
    public int offsetY;
    public int [] frameIds = null;
    public int [] sizes = null;
    public int [] colors = null;
    public int count;
    public String [] labels = null;
    public int level;
    public MenuItemData(CanvasView owner) {
        this.owner = owner;
        this.name = "";
        this.description = "";
        this.hint = "";
    }
}
