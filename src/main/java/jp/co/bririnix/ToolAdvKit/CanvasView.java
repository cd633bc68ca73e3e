/*
 * Holds the game's shared state (key flags, text input, download progress, four tracks of sixteen
 * media slots, a pool of 100 media items, sounds and up to three streams) and draws it. Surface
 * callbacks start and stop a frame loop that reposts itself. surfaceCreated makes a
 * SurfaceRenderer and posts run, and run repeats until surfaceDestroyed or pause clears running.
 * Each frame first drives the browser, opening the start page once and then My Page on the centre
 * key or a touch. It then paints the current track's slots into a 240x320 CanvasBuffer and scales
 * that onto the surface. readSpriteSheet and readScript turn downloaded streams into the objects
 * kept in media items.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.FileInputStream;

import jp.co.bririnix.android.connect.ServerUrls;

/**
 * The game screen. While the surface exists, a loop on the main thread draws the current track into
 * a buffer of the game's fixed size and shows it scaled to the view's width.
 */
public final class CanvasView
  extends SurfaceView
  implements SurfaceHolder.Callback, Runnable
{
  public static final int SCREEN_WIDTH = 240;
  public static final int SCREEN_HEIGHT = 320;
  public static final int TRACK_COUNT = 4;
  public static final int SLOT_COUNT = 16;
  public static final int MEDIA_COUNT = 100;
  public static final int VALUE_COUNT = 16;
  public static final int SOUND_COUNT = 16;
  public static final int STREAM_COUNT = 3;
  public static final int SHEET_FRAMES = 10;
  /**
   * Delay between frames in milliseconds, so the loop runs at most about 20 frames a second (1000
   * / 50).
   */
  public static final int FRAME_MS = 50;

  public boolean key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
  public boolean keyLeft, keyRight, keyUp, keyDown, keyCenter;
  public int inputMode;
  public int inputMaxLength;
  public String inputText = "";
  public String defaultText = "";
  public int contentLength;
  public int bytesRead;
  public boolean busy;
  public boolean cancelled;
  /**
   * Indexed [track][slot]. run draws only the row at currentTrack, in slot order, so a later slot
   * paints over an earlier one.
   */
  public MediaItem[][] slots = new MediaItem[TRACK_COUNT][SLOT_COUNT];
  public int currentTrack;
  public int valueIndex;
  public String[] stringValues = new String[VALUE_COUNT];
  public int[] intValues = new int[VALUE_COUNT];
  // 0 BGM, 1 unused, 2 voice
  public FileInputStream[] streams = new FileInputStream[STREAM_COUNT];
  public MediaPlayer[] players = new MediaPlayer[STREAM_COUNT];
  public SoundPool soundPool;
  public int[] soundIds = new int[SOUND_COUNT];
  public MediaItem[] mediaItems = new MediaItem[MEDIA_COUNT];
  public int mediaCount;
  public int mode;
  public boolean paused;
  public int retryLimit;
  public long currentKey;
  public boolean loading;
  public int loadingIndex;
  public String baseUrl = "";

  private CanvasBuffer buffer;
  private SurfaceRenderer renderer;
  private Handler handler = new Handler();
  private boolean running;
  private boolean startOpened;
  /**
   * Set by onTouchEvent on a press and cleared by every frame, so one touch counts for at most one
   * frame.
   */
  private boolean touched;

  public CanvasView(ToolAdvkit owner)
  {
    super(owner);
    // Every slot and pool entry gets an empty MediaItem up front, so run and clearMediaItem can
    // read item fields without checking the item for null.
    for (int t = 0; t < TRACK_COUNT; t++)
      for (int i = 0; i < SLOT_COUNT; i++)
        this.slots[t][i] = new MediaItem(this);
    for (int i = 0; i < MEDIA_COUNT; i++)
      this.mediaItems[i] = new MediaItem(this);
    this.soundPool = new SoundPool(SOUND_COUNT, AudioManager.STREAM_MUSIC, 0);
    this.buffer = new CanvasBuffer(SCREEN_WIDTH, SCREEN_HEIGHT);
    getHolder().addCallback(this);
  }

  /**
   * A frame count 1 to SHEET_FRAMES (int), then per frame an int length and that many bytes of an
   * image BitmapFactory decodes. Returns null on a bad count or a frame that does not decode.
   */
  public final SpriteSheet readSpriteSheet(DataInputStream input)
  {
    try
    {
      int count = input.readInt();
      if ((count < 1) || (count > SHEET_FRAMES))
        return null;
      SpriteSheet sheet = new SpriteSheet(this);
      sheet.frames = new Bitmap[count];
      for (int i = 0; i < count; i++)
      {
        // The length prefix sizes the array as read. A negative value makes the allocation throw,
        // and the catch below turns that into null.
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        sheet.frames[i] = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (sheet.frames[i] == null)
          return null;
        sheet.widths[i] = sheet.frames[i].getWidth();
        sheet.heights[i] = sheet.frames[i].getHeight();
      }
      sheet.frameCount = count;
      // frameWidth takes the first frame's width. Later frames may differ and keep their own sizes
      // in widths and heights.
      sheet.frameWidth = sheet.widths[0];
      return sheet;
    }
    catch (Exception e)
    {
    }
    // Any read error lands here with null, including a stream that ends before a frame is
    // complete.
    return null;
  }

  /**
   * Keeps the whole rest of input; an empty script is null.
   */
  public final Script readScript(DataInputStream input)
  {
    try
    {
      // available() is taken as the length of what remains. If the stream then delivers fewer
      // bytes, readFully throws and the method returns null.
      byte[] data = new byte[input.available()];
      input.readFully(data);
      if (data.length == 0)
        return null;
      Script script = new Script(this);
      script.data = data;
      return script;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Drops the three references of one pool entry so it can be refilled. position must be 0 to
   * MEDIA_COUNT - 1, or the array access throws.
   */
  public final void clearMediaItem(int position)
  {
    this.mediaItems[position].bitmap = null;
    this.mediaItems[position].sheet = null;
    this.mediaItems[position].script = null;
  }

  /**
   * Stops the draw loop until the surface is created again, and pauses what is playing.
   */
  public final void pause()
  {
    this.running = false;
    // Clearing running and removing the pending post together ensure that no frame runs until
    // surfaceCreated posts again.
    this.handler.removeCallbacks(this);
    for (int i = 0; i < STREAM_COUNT; i++)
    {
      if ((this.players[i] != null) && this.players[i].isPlaying())
        this.players[i].pause();
    }
    // autoPause pauses every active stream of the sound pool, which covers short sounds as well as
    // the MediaPlayer streams above.
    this.soundPool.autoPause();
  }

  /**
   * One frame: the start page once, My Page on the centre key or a touch once the browser is back,
   * then the drawing.
   */
  @Override
  public final void run()
  {
    if (!this.running)
      return;
    // openBrowser's result is kept, so if the start page fails to open it is tried again every
    // frame until it succeeds. My Page is opened only after that.
    if (!this.startOpened)
      this.startOpened = ToolAdvkit.openBrowser(StartupUrls.startUrls[ServerUrls.serverIndex]);
    else if (ToolAdvkit.isBrowserClosed() && (this.keyCenter || this.touched))
      ToolAdvkit.openBrowser(StartupUrls.myPageUrls[ServerUrls.serverIndex]);
    // The touch flag is cleared whether or not it was used, so a touch made while the browser is
    // open is not acted on later.
    this.touched = false;

    this.buffer.setColor(Color.BLACK);
    this.buffer.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    for (int i = 0; i < SLOT_COUNT; i++)
    {
      MediaItem slot = this.slots[this.currentTrack][i];
      // A plain bitmap takes precedence. A sprite sheet shows only its first frame, and both are
      // always drawn at the buffer origin.
      if (slot.bitmap != null)
        this.buffer.drawBitmap(slot.bitmap, 0, 0);
      else if (slot.sheet != null)
        this.buffer.drawBitmap(slot.sheet.frames[0], 0, 0);
    }
    // Drawn only while busy with a positive content length, which also keeps the division below
    // from dividing by zero.
    if (this.busy && (this.contentLength > 0))
    {
      this.buffer.setColor(Color.WHITE);
      this.buffer.strokeRect(20, SCREEN_HEIGHT - 20, SCREEN_WIDTH - 40, 8);
      // Bar width is bytesRead's share of 200 pixels, computed in long so the product cannot
      // overflow. For example, 3000 of 12000 bytes gives 200 * 3000 / 12000 = 50 pixels.
      this.buffer.fillRect(20, SCREEN_HEIGHT - 20, (int)((long)(SCREEN_WIDTH - 40) * this.bytesRead / this.contentLength), 8);
    }
    this.renderer.beginDraw();
    // The last argument is the view width over the buffer width times 1000. A 480-pixel-wide view
    // gives 480 * 1000 / 240 = 2000.
    this.renderer.drawScaledBitmap(this.buffer.getBitmap(), 0, 0, getWidth() * 1000 / SCREEN_WIDTH);
    this.renderer.endDraw();
    // Reposting is what keeps the loop alive. The early return at the top skips it, which ends the
    // loop.
    this.handler.postDelayed(this, FRAME_MS);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
      this.touched = true;
    // Returning true for every action keeps the rest of the gesture coming to this view.
    return true;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    // The renderer is replaced each time a surface is created, so drawing always targets the
    // current surface.
    this.renderer = new SurfaceRenderer(holder);
    // The running check keeps a repeated surfaceCreated from posting a second, parallel loop.
    if (!this.running)
    {
      this.running = true;
      this.handler.post(this);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // Stops drawing before the surface goes away. Unlike pause, it leaves playing sound alone.
    this.running = false;
    this.handler.removeCallbacks(this);
  }
}
