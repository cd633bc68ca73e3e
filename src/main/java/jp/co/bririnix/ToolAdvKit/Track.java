/*
 * Plain data holder for arrays of lengths, sizes, urls and offsets, all null at construction, plus
 * a count, an index and a priority.
 */
package jp.co.bririnix.ToolAdvKit;

public final class Track
{
  public int[] lengths;
  public int[] sizes;
  public String[] urls;
  public int[] offsets;
  public int count;
  public int index;
  public int priority;
  private CanvasView owner;

  public Track(CanvasView owner)
  {
    this.owner = owner;
  }
}
