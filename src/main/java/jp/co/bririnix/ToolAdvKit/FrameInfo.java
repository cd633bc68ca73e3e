/*
 * Holds one frame's bitmap, position, and hidden and flipped flags as public fields, and keeps the
 * CanvasView passed in.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class FrameInfo {

	private CanvasView host;

    public FrameInfo(CanvasView game)
    {
        host = game;
	}
	public Bitmap image;
	public boolean hidden;
	public int posX, posY;
	public boolean flipped;
}
