/*
 * Plain data holder for a size and a text, with the text starting empty.
 */
package jp.co.bririnix.ToolAdvKit;

public final class Label
{
  public int size;
  public String text;
  private CanvasView owner;

  public Label(CanvasView owner)
  {
    this.owner = owner;
    this.text = "";
  }
}
