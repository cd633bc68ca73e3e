package jp.co.bririnix.ToolAdvKit;

public final class Label
{
  public int size;
  public String text;
  private GameState owner;

  public Label(GameState owner)
  {
    this.owner = owner;
    // text starts out empty, not null.
    this.text = "";
  }
}
