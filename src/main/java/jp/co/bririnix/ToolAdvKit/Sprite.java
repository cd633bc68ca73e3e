/*
 * Plain data holder for an x, y position with visible and selected flags.
 */
package jp.co.bririnix.ToolAdvKit;

public final class Sprite
{
  public int x;
  public int y;
  public boolean visible;
  public boolean selected;
  private CanvasView owner;

  public Sprite(CanvasView owner)
  {
    this.owner = owner;
  }
}
