/*
 * Draws into an offscreen RGB_565 bitmap through one Canvas and one shared Paint, and getBitmap
 * hands out that bitmap. Colour, text size, anti-alias and style all live on the shared Paint, so
 * each setting carries over to every later call until changed. The rect and oval methods set
 * stroke or fill on each call, while drawLine and drawText use whatever style was set last. Bitmap
 * draws pass a null Paint, so colour and anti-alias do not affect them.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class CanvasBuffer
{
  private int width;
  private int height;
  private int scale;
  private Bitmap bitmap;
  private Canvas canvas;
  private Paint paint;

  public CanvasBuffer(int width, int height)
  {
    this.width = width;
    this.height = height;

    // drawScaledBitmap divides its zoom by this value, so a zoom of 1000 draws at the bitmap's own
    // size.
    scale = 1000;

    // RGB_565 has no alpha channel, so everything drawn here ends up opaque.
    this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    this.canvas = new Canvas(this.bitmap);

    this.paint = new Paint();
  }

  public final int getTextHeight() {
    // ascent is negative above the baseline, so negating it and adding descent gives the full line
    // height. For example, ascent -12 and descent 3 give 15.
    return (int)(-1.0F * this.paint.ascent() + this.paint.descent());
  }

  public final int measureText(String text) {
    return (int)this.paint.measureText(text);
  }

  public final void setColor(int color)
  {
    this.paint.setColor(color);
  }

  public final void drawLine(int x1, int y1, int x2, int y2)
  {
    this.canvas.drawLine(x1, y1, x2, y2, this.paint);
  }

  public final void drawBitmap(Bitmap bitmap, int x, int y)
  {
    if (bitmap != null)
      this.canvas.drawBitmap(bitmap, x, y, null); 
  }

  public final void drawScaledBitmap(Bitmap bitmap, int x, int y, int zoom) {
    if (bitmap != null)
    {
      Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      // The destination size is the source size times zoom over scale, using integer division. For
      // example, a 200 by 100 bitmap at zoom 1500 is drawn 300 by 150 with its top-left corner at
      // (x, y).
      Rect dst = new Rect(x, y, bitmap.getWidth() * zoom / this.scale + x, bitmap.getHeight() * zoom / this.scale + y);
      this.canvas.drawBitmap(bitmap, src, dst, null);
    }
  }

  public final void drawBitmapRegion(Bitmap bitmap, int sx, int sy, int w, int h, int dx, int dy)
  {
    if (bitmap != null)
    {
      // Copies the region (sx, sy, w, h) into a new bitmap before drawing it at (dx, dy).
      // createBitmap throws if the region goes outside the source.
      Bitmap bmp = Bitmap.createBitmap(bitmap, sx, sy, w, h, new Matrix(), true);
      this.canvas.drawBitmap(bmp, dx, dy, null);
    }
  }

  public final void drawText(String text, int x, int y) {
    this.canvas.drawText(text, x, y, this.paint);
  }

  public final void setAntiAlias(boolean flag) {
    this.paint.setAntiAlias(flag);
  }

  public final Bitmap getBitmap() {
    return this.bitmap;
  }

  public final void setTextSize(int size) {
    this.paint.setTextSize(size);
  }

  public final void strokeRect(int x, int y, int w, int h)
  {
    this.paint.setStyle(Paint.Style.STROKE);
    this.canvas.drawRect(x, y, x + w, y + h, this.paint);
  }

  public final void fillRect(int x, int y, int w, int h)
  {
    this.paint.setStyle(Paint.Style.FILL);
    this.canvas.drawRect(x, y, x + w, y + h, this.paint);
  }

  public final void strokeOval(int x, int y, int w, int h)
  {
    this.paint.setStyle(Paint.Style.STROKE);
    RectF rct = new RectF(x, y, x + w, y + h);
    this.canvas.drawOval(rct, this.paint);
  }

  public final void fillOval(int x, int y, int w, int h)
  {
    this.paint.setStyle(Paint.Style.FILL);
    RectF rct = new RectF(x, y, x + w, y + h);
    this.canvas.drawOval(rct, this.paint);
  }
}
