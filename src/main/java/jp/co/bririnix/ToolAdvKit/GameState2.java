/*
 * A public, mutable state record used alongside a CanvasView, read and written directly by outside
 * code. It holds the grid size and offsets, the cursor, the sprite sheet and background, lives,
 * speed and timer values, and several parallel int and String arrays.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class GameState2 {

	private CanvasView host;
	
    public GameState2(CanvasView game)
    {
        host = game;
        // title and message start as empty strings, so they are never null after construction,
        // while every array field starts null.
        title = "";
        message = "";
	}
	

	public boolean finished, loaded, paused;
	public int cols, rows, left, top, minX, minY, offsetX, offsetY, cursorX, cursorY, depth;
	public boolean dirty, ready;
	public SpriteSheet sheet;
	public Bitmap background;
	public int stage;
	public Script menu;
	public int lives, speed, timer;
	public boolean active;
	public int counters[];
	public String labels[];
	public int totalCount;
	public int levels[], times[], weights[], flags[];
	public String title, message;
	public int scores[], keys[], points[], ranks[];
	public int selectedIndex;
}
