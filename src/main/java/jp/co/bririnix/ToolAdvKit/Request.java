package jp.co.bririnix.ToolAdvKit;

/**
 * Plain holder of a priority, an attempt count, an active flag and a target script.
 */
public final class Request
{
  public int priority;
  public int attempts;
  public boolean active;
  public Script target;
  private GameState owner;

  public Request(GameState owner)
  {
    this.owner = owner;
  }
}
