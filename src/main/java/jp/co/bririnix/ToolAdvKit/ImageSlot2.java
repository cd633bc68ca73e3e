/*
 * Two-image slot with selected and enabled flags, a frame index and a size; the constructor
 * allocates the bitmaps array with two null entries for callers to fill.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class ImageSlot2 {

	private CanvasView host;

    public ImageSlot2(CanvasView game)
    {
        host = game;
		bitmaps = new Bitmap[2];
	}
	public boolean selected;
	public boolean enabled;
	public Bitmap bitmaps[];
	public int frameIndex;
	public int width, height;
}
