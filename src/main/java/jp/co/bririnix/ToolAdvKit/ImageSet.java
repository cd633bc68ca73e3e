/*
 * A plain record: the constructor only stores the owning CanvasView, arrays start null, flags
 * false and the counters zero, with nothing keeping them consistent.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class ImageSet {
    private CanvasView owner = null;
    public Bitmap [] bitmaps = null;
    public int frameCount ;
    public int [] delays = null;
    public int maxWidth;
    public int maxHeight;
    public int currentFrame;
    public boolean ready = false;
    public boolean dirty = false;
    public int scale;

    public ImageSet(CanvasView owner) {
        this.owner = owner;
    }
}
