/*
 * A plain holder with no behaviour: the constructor only stores the owning CanvasView, and every
 * public field starts at its Java default.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class AnimationFrames {
    private CanvasView owner = null;
    public Bitmap [] frames = null;
    public int total;
    public int index;
    public boolean looping = false;
    public int frameDelay;
    public int loopCount;
    public AnimationFrames(CanvasView owner) {
        this.owner = owner;
    }
}
