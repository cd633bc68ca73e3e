/*
 * Plain data holder for one animation: an array of frame bitmaps with their count and size, the
 * current frame, speed, looping and playing flags, and per-frame delays.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;

public final class Animation
{
  public Bitmap[] frames;
  public int frameCount;
  public int width;
  public int height;
  public int frame;
  public int speed;
  public boolean looping;
  public boolean playing;
  public int[] delays;
  private CanvasView owner;

  public Animation(CanvasView owner)
  {
    this.owner = owner;
  }
}
