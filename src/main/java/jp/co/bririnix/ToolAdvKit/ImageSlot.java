/*
 * Plain data holder with a width, a height, a ready flag and an array of three empty bitmap
 * frames.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class ImageSlot
{
  public Bitmap[] frames;
  public int width;
  public int height;
  public boolean ready;
  private CanvasView owner;

  public ImageSlot(CanvasView owner)
  {
    this.owner = owner;
    this.frames = new Bitmap[3];
  }
}
