/*
 * Filters text inserted into a field according to canvasView.inputMode. In mode 0, the whole
 * insertion is rejected if it contains a newline and kept unchanged otherwise. Any other mode
 * keeps digits only when the 2 bit is set and ASCII letters only when the 1 bit is set, and drops
 * every other character. For example, mode 3 turns "a-1" into "a1".
 */
package jp.co.bririnix.ToolAdvKit;

import android.text.InputFilter;
import android.text.Spanned;

final class InputCharFilter
  implements InputFilter
{
  private ToolAdvkit owner;

  InputCharFilter(ToolAdvkit owner)
  {
    this.owner = owner;
  }

  @Override
  public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
  {
    if (this.owner.canvasView.inputMode == 0)
    {
      for (int i = start; i < end; i++)
      {
        if (source.charAt(i) == '\n')
          return "";
      }
      return source.subSequence(start, end);
    }

    String result = "";

    for (int i=start; i < end; i++)
    {
      String text = "" + source.charAt(i);
      if (text.matches("[0-9]+"))
      {
        if ((this.owner.canvasView.inputMode & 0x2) != 0)
          result = result + text;
      }
      else
      if ((text.matches("[a-zA-Z]+")) && ((this.owner.canvasView.inputMode & 0x1) != 0))
        result = result + text;
    }
    return result;
  }
}
