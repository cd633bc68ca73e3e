package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

/**
 * url and text start out empty, not null, so string calls on them work before any data arrives.
 */
public final class MediaItem
{
  public boolean queued;
  public Bitmap bitmap;
  public String url;
  public Script script;
  public SpriteSheet sheet;
  public int number;
  public String text;
  public long timestamp;
  public int kind;
  public int retryCount;
  public boolean fetched;
  private CanvasView owner;

  public MediaItem(CanvasView owner)
  {
    this.owner = owner;
    this.url = "";
    this.text = "";
  }
}
