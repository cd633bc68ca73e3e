/*
 * Singleton that sends queued purchase status updates to the ChangeBuyHistory API, one at a time,
 * through a scene loop. enqueue adds orders, start turns the loop on and resets it, and each
 * update call advances it at most one scene, because changes made during a call apply only at its
 * end. Trace for one order: MAIN, then REQUEST sends it, RESPONSE waits and removes it, and CHECK
 * finds the log empty and clears active.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bririnix.android.connect.net.HttpDownloader;

public final class PurchaseManager
{
  private static PurchaseManager instance = null;
  private PointPurchaseActivity activity;
  /**
   * FIFO of PurchaseOrder entries; index 0 is the order currently being sent.
   */
  private ArrayList requestLog;
  private Scene scene;
  /**
   * Scene set during update and copied into scene only on the last line of update.
   */
  private Scene pendingScene;
  private String appId;
  private boolean active;

  private PurchaseManager()
  {
    this.scene = Scene.SCENE_MAIN;
    this.pendingScene = Scene.SCENE_MAIN;
    this.requestLog = new ArrayList();
  }

  public static PurchaseManager getInstance()
  {
    if (instance == null)
      instance = new PurchaseManager();
    return instance;
  }

  private void changeScene(Scene scene)
  {
    this.pendingScene = scene;
  }

  public final void enqueue(String paymentId, String statusId)
  {
    PurchaseOrder order = new PurchaseOrder(this);
    order.paymentId = paymentId;
    order.statusId = statusId;
    this.requestLog.add(order);
  }

  public final void attach(PointPurchaseActivity activity)
  {
    this.activity = activity;
    // Reads the app id from the activity, so attach must come after the activity can supply it.
    this.appId = this.activity.getAppId();
  }

  public final void start()
  {
    this.active = true;
    // Clears any earlier download state so the first response check does not read an old status.
    HttpDownloader.cleanup();
    changeScene(Scene.SCENE_MAIN);
    this.scene = Scene.SCENE_MAIN;
  }

  public final boolean isActive()
  {
    return this.active;
  }

  public final void update()
  {
    if (this.scene == Scene.SCENE_MAIN)
    {
      // Only the pending scene changes here, so the request is sent on the following update, not
      // in this one.
      if (this.requestLog.size() > 0)
        changeScene(Scene.SCENE_REQUEST);
    }
    String params;
    HashMap param;
    
    if (this.scene == Scene.SCENE_REQUEST)
    {

      // Only the head order is sent; the others wait for later passes through the loop.
      final String url = PaymentApi.getBaseUrl() + "ChangeBuyHistory";
      String paymentId =  ((PurchaseOrder)this.requestLog.get(0)).paymentId;
      String statusId = ((PurchaseOrder)this.requestLog.get(0)).statusId;
      
      param = new HashMap();
      param.put("paymentId",paymentId);
      param.put("statusId",statusId);
      params = PaymentApi.buildParams(param, "ChangeBuyHistory");
      
      try
      {
        // If startRequest returns false, or encoding fails, the scene stays REQUEST and the same
        // order is sent again on the next update.
        if (HttpDownloader.startRequest(url, HttpDownloader.POST, params.getBytes(HttpDownloader.getCharset()), HttpDownloader.NET))
          changeScene(Scene.SCENE_RESPONSE);
      }
      catch (UnsupportedEncodingException encodingException)
      {
        encodingException.printStackTrace();
      }
    }
    else if (this.scene == Scene.SCENE_RESPONSE)
    {
      if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_END)
      {
        // A successful response and an error response both drop the head order, so a failed update
        // is never retried.
        if (this.requestLog.size() > 0)
          this.requestLog.remove(0);
        HttpDownloader.cleanup();
        changeScene(Scene.SCENE_CHECK);
      }
      else if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_ERR)
      {
        if (this.requestLog.size() > 0)
          this.requestLog.remove(0);
        HttpDownloader.cleanup();
        changeScene(Scene.SCENE_CHECK);
      }
    }
    else if (this.scene == Scene.SCENE_CHECK)
    {
      // An empty queue ends the loop by clearing active and leaves the scene at CHECK; otherwise
      // the loop returns to MAIN for the next order.
      if (this.requestLog.size() == 0)
        this.active = false;
      else
        changeScene(Scene.SCENE_MAIN);
    }
    if (this.scene != this.pendingScene)
      this.scene = this.pendingScene;
  }
}
