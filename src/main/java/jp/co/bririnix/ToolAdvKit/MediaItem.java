package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

/**
 * url and path start out empty, not null, so string calls on them work before any data arrives.
 */
public final class MediaItem
{
  public boolean downloaded;
  public Bitmap bitmap;
  public String url;
  public Script script;
  public SpriteSheet sheet;
  public int index;
  public String path;
  public long timestamp;
  public int size;
  public int retryCount;
  public boolean failed;
  private CanvasView owner;

  public MediaItem(CanvasView owner)
  {
    this.owner = owner;
    this.url = "";
    this.path = "";
  }
}
