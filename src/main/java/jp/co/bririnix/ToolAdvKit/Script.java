/*
 * Keeps readScript's raw bytes together with the view that created it.
 */
package jp.co.bririnix.ToolAdvKit;

/**
 * Plain holder of a downloaded script's bytes.
 */
public final class Script
{
  public byte[] data;
  private CanvasView owner;

  public Script(CanvasView owner)
  {
    this.owner = owner;
  }
}
