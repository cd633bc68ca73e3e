/*
 * Plain data holder for one bitmap and its x, y position.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class Thumbnail
{
  public Bitmap image;
  public int x;
  public int y;
  private CanvasView owner;

  public Thumbnail(CanvasView owner)
  {
    this.owner = owner;
  }
}
