package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class ImageSlot2 {

	private GameState host;

    public ImageSlot2(GameState game)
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
