/*
 * Draws one frame onto a SurfaceHolder. beginDraw locks the surface canvas, the fill and bitmap
 * calls draw into it, and endDraw posts it. Each draw call and endDraw does nothing while the
 * canvas is null, so a failed lock simply drops that frame. Colour and anti-alias live on one
 * shared Paint and carry over between frames.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public final class SurfaceRenderer
{
  private SurfaceHolder holder;
  private int scale;
  private Canvas canvas;
  private Paint paint;

  public SurfaceRenderer(SurfaceHolder holder)
  {
    this.holder = holder;
    this.paint = new Paint();
    this.scale = 1000;
  }

  public final void beginDraw() {
    // lockCanvas returns null when the surface is not ready, which turns the draw calls for this
    // frame into no-ops.
    this.canvas = this.holder.lockCanvas();
  }

  public final void setColor(int color) {
    this.paint.setColor(color);
  }

  public final void fillBackground(int w, int h) {
    if (this.canvas != null)
    {
      this.paint.setStyle(Paint.Style.FILL);
      // Fills the area from the origin, w by h, with the current colour.
      this.canvas.drawRect(0.0F, 0.0F, 0 + w, 0 + h, this.paint);
    }
  }

  public final void drawScaledBitmap(Bitmap bitmap, int x, int y, int zoom) {
    if ((this.canvas != null) && (bitmap != null))
    {
      Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      // zoom is in thousandths, as in CanvasBuffer. For example, a zoom of 500 draws a 100 by 80
      // bitmap at 50 by 40.
      Rect dst = new Rect(x, y, bitmap.getWidth() * zoom / this.scale + x, bitmap.getHeight() * zoom / this.scale + y);
      this.canvas.drawBitmap(bitmap, src, dst, null);
    }
  }

  public final void setAntiAlias(boolean flag) {
    this.paint.setAntiAlias(flag);
  }

  public final void endDraw() {
    if (this.canvas != null)
      this.holder.unlockCanvasAndPost(this.canvas); 
  }
}
