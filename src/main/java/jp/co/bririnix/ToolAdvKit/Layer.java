/*
 * Plain data holder for a layer's position, size, visible and dirty flags, and two empty bitmap
 * slots.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class Layer
{
  public Bitmap[] images;
  public int x;
  public int y;
  public int width;
  public int height;
  public boolean visible;
  public boolean dirty;
  private CanvasView owner;

  public Layer(CanvasView owner)
  {
    this.owner = owner;
    this.images = new Bitmap[2];
  }
}
