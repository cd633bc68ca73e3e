package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class FrameInfo {

	private GameState host;

    public FrameInfo(GameState game)
    {
        host = game;
	}
	public Bitmap image;
	public boolean hidden;
	public int posX, posY;
	public boolean flipped;
}
