/*
 * Runs one background thread that loops forever on behalf of the owning ToolAdvkit, fetching
 * resources over HTTP into owner.canvasView. While owner.paused is set, each pass only sleeps.
 * Otherwise it first serves an explicit request posted through owner's pending fields; failing
 * that, in mode 1 with media items present, it picks one queued media item to prefetch. Both fetch
 * methods read the whole response into memory, then dispatch on a kind from 0 to 7: parse a sprite
 * sheet, decode a bitmap, parse a script, save audio to a file, or store text or a number.
 * Progress and state travel through plain fields on canvasView such as busy, cancelled, loading,
 * bytesRead and currentKey.
 */
package jp.co.bririnix.ToolAdvKit;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadThread
  implements Runnable
{
  private ToolAdvkit owner;
  private Thread worker;

  public DownloadThread(ToolAdvkit owner)
  {
    this.owner = owner;
    // The thread starts inside the constructor, so run may read owner and owner.canvasView as soon
    // as construction returns.
    this.worker = new Thread(this);
    this.worker.start();
  }

  /**
   * Performs one explicit fetch of url, using POST with postBody when usePost is set and GET
   * otherwise. Kinds 0 to 2 store into the current track's slot at index, kinds 3 to 5 go to a
   * media player or the sound pool, and kinds 6 and 7 go into the value arrays at valueIndex.
   * Returns 0 and clears busy on success. On failure it returns -1 and clears busy only when
   * cancelled is not set.
   */
  private int downloadResource(int kind, int index, String url, boolean usePost, String postBody)
  {
    byte[] buffer = new byte[1024];
    System.gc();

    InputStream source = null;
    OutputStream postWriter = null;
    HttpURLConnection connection = null;
    DataInputStream dataInput = null;
    // If opening the connection throws, connection stays null, the first call in the block below
    // throws, and the method ends on the failure path returning -1.
    try {
      connection = (HttpURLConnection)new URL(url).openConnection();
    } catch (Exception e) {
    }
  {
    try 
    {
    	// Only a 30000 ms connect timeout is set; reading the body uses the connection's default
    	// read timeout.
    	connection.setConnectTimeout(30000);
    if (usePost)
        connection.setRequestMethod("POST");
      else
        connection.setRequestMethod("GET");
      // Output is enabled only for POST, because the body has to be written through
      // getOutputStream before connect.
      connection.setDoOutput(usePost);
      if (usePost)
      {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        postWriter = connection.getOutputStream();
        // getBytes encodes with the platform default charset, and postBody must be non-null
        // whenever usePost is set.
        postWriter.write(postBody.getBytes());
        postWriter.close();
        postWriter = null;
      }
      connection.connect();

      // Any status other than 200, such as 204 or 404, goes to the failure path carrying the
      // server's message.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new Exception(connection.getResponseMessage());

      source = connection.getInputStream();
      // contentLength is -1 when the server sends no length. bytesRead is only added to here and
      // never reset, so it counts on from whatever value it held before this request.
      owner.canvasView.contentLength = connection.getContentLength();
      ByteArrayOutputStream buffers = new ByteArrayOutputStream();

      int received;
      // read returns -1 at the end of the stream, which ends the loop. A return of 0 adds nothing
      // and the loop reads again.
      while ((received = source.read(buffer)) >= 0) {
    	  owner.canvasView.bytesRead += received;
        if (received <= 0)
          continue;
   	 buffers.write(buffer, 0, received);
      }
      source.close();
      source = null;

      connection.disconnect();
      connection = null;

      // The connection is closed once the body is fully in memory, and the same bytes are then
      // read again through a DataInputStream for the parsers.
      source = new ByteArrayInputStream(buffers.toByteArray());
      dataInput = new DataInputStream(source);
      
      switch (kind)
      {
      case 0: //画像シート投入
        // The parsed sheet replaces the slot's field directly, and a null result is turned into a
        // failure.
        owner.canvasView.slots[owner.canvasView.currentTrack][index].sheet = owner.canvasView.readSpriteSheet(dataInput);
        if (owner.canvasView.slots[owner.canvasView.currentTrack][index].sheet == null)
          throw new Exception("");
        break;
      case 1: //イメージ投入
        // decodeByteArray returns null for data it cannot decode, which fails the request.
        owner.canvasView.slots[owner.canvasView.currentTrack][index].bitmap = BitmapFactory.decodeByteArray(buffers.toByteArray(), 0, buffers.size());
        if (owner.canvasView.slots[owner.canvasView.currentTrack][index].bitmap == null)
          throw new Exception("");
        break;
      case 2: //スクリプト投入
        owner.canvasView.slots[owner.canvasView.currentTrack][index].script = owner.canvasView.readScript(dataInput);
        if (owner.canvasView.slots[owner.canvasView.currentTrack][index].script == null)
          throw new Exception("");
        break;
      case 3: //BGM投入
        // BGM always goes to the same file name, so each new download overwrites the previous one
        // before the player at players[0] is rebuilt from it.
        if (saveToFile("/NetBGM.dat", buffers.toByteArray()) != 0)
          throw new Exception("");

        
        owner.canvasView.streams[0] = new FileInputStream(owner.getFilesDir() + "/NetBGM.dat");
        if (owner.canvasView.streams[0] == null)
          throw new Exception("");
        
        owner.canvasView.players[0] = new MediaPlayer();
        owner.canvasView.players[0].setDataSource(owner.canvasView.streams[0].getFD());
        // prepare is synchronous, so the player is ready to start when this method returns.
        owner.canvasView.players[0].prepare();
        break;
      case 4: //効果音投入
        if (saveToFile("/NetSE.dat", buffers.toByteArray()) != 0)
          throw new Exception("");
        // The old sound id at index is unloaded, then the new file is loaded into the same index.
        // SoundPool.load returns the id at once while decoding continues in the background.
        owner.canvasView.soundPool.unload(owner.canvasView.soundIds[index]);
        owner.canvasView.soundIds[index] = owner.canvasView.soundPool.load(owner.getFilesDir() + "/NetSE.dat", 1);
        break;
      case 5: //サウンド投入
        if (saveToFile("/NetVoice.dat", buffers.toByteArray()) != 0)
          throw new Exception("");
        
        // Voice uses index 2 of streams and players, where BGM uses index 0.
        owner.canvasView.streams[2] = new FileInputStream(owner.getFilesDir() + "/NetVoice.dat");
        if (owner.canvasView.streams[2] == null)
          throw new Exception("");
        
        owner.canvasView.players[2] = new MediaPlayer();
        owner.canvasView.players[2].setDataSource(owner.canvasView.streams[2].getFD());
        owner.canvasView.players[2].prepare();
        break;
      case 6: //文字投入
    	  // The whole body is decoded with the platform default charset and becomes the string
    	  // value at valueIndex.
    	  owner.canvasView.stringValues[owner.canvasView.valueIndex] = new String(buffers.toByteArray(), 0, buffers.size());
        break;
      case 7: //数値投入
    	  // A body that is not a plain base-10 integer stores 0. For example, "12" stores 12, but
    	  // "12" followed by a newline stores 0.
    	  owner.canvasView.intValues[owner.canvasView.valueIndex] = parseIntOrZero(new String(buffers.toByteArray(), 0, buffers.size()));
        break;
      default:
        break;
      }

      dataInput.close();
      dataInput = null;

      // On success busy is cleared whether or not cancelled is set, unlike the failure path below.
      owner.canvasView.busy = false;
      return 0;
    }
    catch (Exception e)
    {
      // Each resource is closed in its own try, so a failure to close one does not stop the others
      // from closing.
      if (postWriter != null)
        try
        {
          postWriter.close();
          postWriter = null;
        }
        catch (Exception ex) {
        }
      if (source != null)
        try
        {
          source.close();
          source = null;
        }
        catch (Exception ex)
        {
        }
      if (connection != null)
        try
        {
          connection.disconnect();
          connection = null;
        }
        catch (Exception ex)
        {
        }
      if (dataInput != null)
        try
        {
          dataInput.close();
          dataInput = null;
        }
        catch (Exception ex)
        {
        }
    }
  }

    
    // While cancelled is set, a failure leaves busy unchanged.
    if (!owner.canvasView.cancelled)
      owner.canvasView.busy = false;
    return -1;
  }

  /**
   * Fetches the queued media item at position. kind is as in downloadResource, but
   * kinds 3 to 5 are only saved to per-position files, e.g. NetBSE4.dat for position 4. Returns 0
   * on success and -1 on failure.
   */
  private int downloadAsset(int position, String url, int kind)
  {
    byte[] buffer = new byte[1024];

    InputStream source = null;
    HttpURLConnection connection = null;
    DataInputStream dataInput = null;
    try {
      // Only GET is used, and the progress fields contentLength and bytesRead are not touched.
      connection = (HttpURLConnection)new URL(url).openConnection();
      connection.setConnectTimeout(30000);
      connection.setRequestMethod("GET");
      connection.setDoOutput(false);
      connection.connect();

      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new Exception(connection.getResponseMessage());

      source = connection.getInputStream();

      ByteArrayOutputStream buffers = new ByteArrayOutputStream();

      int received;
      while ((received = source.read(buffer)) >= 0) {
        if (received <= 0)
          continue;
        buffers.write(buffer, 0, received);
      }
      source.close();
      source = null;

      connection.disconnect();
      connection = null;

      ByteArrayInputStream bodySource = new ByteArrayInputStream(buffers.toByteArray());
      dataInput = new DataInputStream(bodySource);

      switch (kind)
      {
      case 0:
        // clearMediaItem runs before parsing only for kinds 0 to 2. Kinds 6 and 7 overwrite their
        // own field directly.
        owner.canvasView.clearMediaItem(position);
        owner.canvasView.mediaItems[position].sheet = owner.canvasView.readSpriteSheet(dataInput);
        if (owner.canvasView.mediaItems[position].sheet == null)
          throw new Exception("");
        break;
      case 1:
        owner.canvasView.clearMediaItem(position);
        owner.canvasView.mediaItems[position].bitmap = BitmapFactory.decodeByteArray(buffers.toByteArray(), 0, buffers.size());
        if (owner.canvasView.mediaItems[position].bitmap == null)
          throw new Exception("");
        break;
      case 2:
        owner.canvasView.clearMediaItem(position);
        owner.canvasView.mediaItems[position].script = owner.canvasView.readScript(dataInput);
        if (owner.canvasView.mediaItems[position].script == null)
          throw new Exception("");
        break;
      case 3:
        // The position number in the file name keeps each item's audio in its own file. For
        // example, position 3 of kind 3 writes NetBBGM3.dat.
        if (saveToFile("/NetBBGM" + position + ".dat", buffers.toByteArray()) != 0)
          throw new Exception("");
        break;
      case 4:
        if (saveToFile("/NetBSE" + position + ".dat", buffers.toByteArray()) != 0)
          throw new Exception("");
        break;
      case 5:
        if (saveToFile("/NetBVoice" + position + ".dat", buffers.toByteArray()) != 0)
          throw new Exception("");
        break;
      case 6:
        owner.canvasView.mediaItems[position].text = new String(buffers.toByteArray());
        break;
      case 7:
        owner.canvasView.mediaItems[position].number = parseIntOrZero(new String(buffers.toByteArray(), 0, buffers.size()));
        break;
      default:
        break;
      }

      dataInput.close();
      dataInput = null;

      // fetched is set only when no exception was thrown, and it keeps the item out of both
      // selection passes in run.
      owner.canvasView.mediaItems[position].fetched = true;
      return 0;
    }
    catch (Exception e)
    {
      if (source != null)
        try
        {
          source.close();
          source = null;
        }
        catch (Exception ex) {
        }
      if (connection != null)
        try
        {
          connection.disconnect();
          connection = null;
        }
        catch (Exception ex) {
        }
      if (dataInput != null)
        try
        {
          dataInput.close();
          dataInput = null;
        }
        catch (Exception ex) {
        }
      // Each failure counts toward retryLimit. Once the count is past the limit, run() clears
      // queued and the item is never picked again.
      owner.canvasView.mediaItems[position].retryCount += 1;
    }
    return -1;
  }

  /**
   * Returns 0 for null or for any text parseInt rejects. For example, "12" gives 12, while "abc"
   * and the overflowing "2147483648" both give 0.
   */
  private static int parseIntOrZero(String value)
  {
    int result = 0;
    try
    {
      result = Integer.parseInt(value, 10);
    }
    catch (Exception e) {
    }
    return result;
  }

  /**
   * Writes data to name under owner's files directory, replacing any existing file, and returns 0
   * on success or -1 on any failure. name is appended directly to the directory path, so it must
   * begin with a slash.
   */
  private int saveToFile(String name, byte[] data)
  {
    OutputStream target = null;
    try {
      target = new FileOutputStream(owner.getFilesDir() + name);
      target.write(data, 0, data.length);
      target.close();
      return 0;
    }
    catch (Exception e) {
      if (target != null)
        try
        {
          target.close();
        }
        catch (Exception ex) {
        }
    }
    return -1;
  }

  @Override
  public final void run()
  {
    while (true)
    {
      // While owner.paused is set the thread only sleeps, so neither explicit requests nor
      // prefetches run.
      if (owner.paused)
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (Exception e)
        {
        }
        continue;
      }

      // An explicit request (downloadRequest 1) runs before any prefetch. pendingKind is passed as
      // the kind and pendingIndex as the index. The result goes to downloadResult, then downloadRequest
      // is reset to 0.
      if (owner.downloadRequest == 1)
      {
        //ダウンロード要求
        owner.downloadResult = downloadResource(owner.pendingKind, owner.pendingIndex, owner.pendingUrl, owner.pendingUsePost, owner.pendingPostBody);
        owner.downloadRequest = 0;
      }
      else if ((owner.canvasView.mediaCount > 0) && (owner.canvasView.mode == 1))
      {
        // A chosen value of -1 means nothing has been picked yet; earliest is only compared once
        // chosen has been set.
        int chosen = -1;
        String urlText;
        long earliest = 0L;

        // 現在のキー以降で最も早いものを選ぶ
        if (!owner.canvasView.paused) {

          // A candidate has queued set, fetched clear, retryCount within retryLimit and a
          // timestamp at or after currentKey. The smallest timestamp wins, and the first item wins
          // a tie. Example: currentKey 50 with timestamps 30, 70 and 60 picks 60.
          for (int n=0; (n < owner.canvasView.mediaCount) && (!owner.canvasView.paused); n++)
          {
            if (!owner.canvasView.mediaItems[n].queued)
              continue;
            if (owner.canvasView.mediaItems[n].fetched)
              continue;

            // An item past retryLimit is dropped by clearing queued.
            if (owner.canvasView.mediaItems[n].retryCount > owner.canvasView.retryLimit) {

              owner.canvasView.mediaItems[n].queued = false;

              continue;
            }

            if (owner.canvasView.mediaItems[n].timestamp < owner.canvasView.currentKey)
              continue;
            if (chosen < 0)
            {
              earliest = owner.canvasView.mediaItems[n].timestamp;
              chosen = n;
            }
            else
            {
              if (earliest <= owner.canvasView.mediaItems[n].timestamp)
                continue;
              earliest = owner.canvasView.mediaItems[n].timestamp;
              chosen = n;
            }
          }

        }

        // 見つからなければ全体で最も早いものを選ぶ
        if ((!owner.canvasView.paused) && (chosen < 0)) {
          // This fallback pass ignores currentKey, so once currentKey has moved past every pending
          // item, the earliest pending item overall is fetched. For example, currentKey 80 with
          // pending timestamps 30 and 60 picks 30. Like the first pass, it also drops items past
          // retryLimit.
          for (int n=0; (n < owner.canvasView.mediaCount) && (!owner.canvasView.paused); n++)
          {
            if (!owner.canvasView.mediaItems[n].queued)
              continue;
            if (owner.canvasView.mediaItems[n].fetched)
              continue;

            if (owner.canvasView.mediaItems[n].retryCount > owner.canvasView.retryLimit)
              owner.canvasView.mediaItems[n].queued = false;
            else if (chosen < 0)
            {
              earliest = owner.canvasView.mediaItems[n].timestamp;
              chosen = n;
            }
            else
            {
              if (earliest <= owner.canvasView.mediaItems[n].timestamp)
                continue;
              earliest = owner.canvasView.mediaItems[n].timestamp;
              chosen = n;
            }
          }
        }
        if (chosen >= 0)
        {
          // loading and loadingIndex are set for the whole fetch, and loading is cleared
          // afterwards whether the fetch succeeded or failed.
          owner.canvasView.loading = true;
          owner.canvasView.loadingIndex = chosen;
          urlText = owner.canvasView.mediaItems[chosen].url;
          // A url shorter than 5 characters, or one that does not start with "http:", is treated
          // as relative and gets baseUrl prepended. For example, "a.png" with baseUrl B becomes B
          // followed by "a.png".
          if ((owner.canvasView.mediaItems[chosen].url.length() < 5) || 
            (!owner.canvasView.mediaItems[chosen].url.substring(0, 5).equals("http:")))
            urlText = owner.canvasView.baseUrl + urlText;
          // currentKey advances to the item's timestamp only on success, so the next first pass
          // searches from there onward. After a failure currentKey stays put, and the item is
          // tried again on later passes until its retryCount passes retryLimit.
          if (downloadAsset(chosen, urlText, owner.canvasView.mediaItems[chosen].kind) == 0)
            owner.canvasView.currentKey = owner.canvasView.mediaItems[chosen].timestamp;
          owner.canvasView.loading = false;
        }
      }

      try
      {
        // At most one fetch runs per pass, with a one-second pause after each pass.
        Thread.sleep(1000L);
      }
      catch (Exception e)
      {
      }
    }
  }
}
