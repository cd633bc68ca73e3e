package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class SpriteSheet {

	private CanvasView host;

    public SpriteSheet(CanvasView game)
    {
        host = game;
		paletteIndexes = new int[10];
		rowPixels = new int[10][];
		colPixels = new int[10][];
		sizes = new int[10][];
		widths = new int[10];
		heights = new int[10];
		maskRows = new int[10][];
		maskCols = new int[10][];
		maskData = new int[10][];
	}
	public int[] paletteIndexes;
	public int[][] sizes;
	public int frameCount;
	public int[] widths;
	public int[] heights;
	public int[][] rowPixels;
	public int[][] colPixels;
	public int[][] maskRows;
	public int[][] maskCols;
	public int[][] maskData;
	public Bitmap frames[];
	public int frameWidth;
}
