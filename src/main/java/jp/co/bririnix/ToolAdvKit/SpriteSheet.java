/*
 * Per-frame storage for a sprite sheet. Every array is sized to CanvasView.SHEET_FRAMES, so a
 * frame index must be below that constant. Widths, heights and palette indexes hold one value per
 * frame, while the size, row, column and mask tables hold one inner array per frame.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class SpriteSheet {

	private CanvasView host;

    public SpriteSheet(CanvasView game)
    {
        host = game;
		paletteIndexes = new int[CanvasView.SHEET_FRAMES];
		// Only the outer arrays are created here; each inner int[] stays null until assigned, and
		// frames is not allocated at all.
		rowPixels = new int[CanvasView.SHEET_FRAMES][];
		colPixels = new int[CanvasView.SHEET_FRAMES][];
		sizes = new int[CanvasView.SHEET_FRAMES][];
		widths = new int[CanvasView.SHEET_FRAMES];
		heights = new int[CanvasView.SHEET_FRAMES];
		maskRows = new int[CanvasView.SHEET_FRAMES][];
		maskCols = new int[CanvasView.SHEET_FRAMES][];
		maskData = new int[CanvasView.SHEET_FRAMES][];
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
