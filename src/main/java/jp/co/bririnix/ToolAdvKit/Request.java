/*
 * Plain data holder for a priority, an attempt count, an active flag and a target Script.
 */
package jp.co.bririnix.ToolAdvKit;

public final class Request
{
  public int priority;
  public int attempts;
  public boolean active;
  public Script target;
  private CanvasView owner;

  public Request(CanvasView owner)
  {
    this.owner = owner;
  }
}
