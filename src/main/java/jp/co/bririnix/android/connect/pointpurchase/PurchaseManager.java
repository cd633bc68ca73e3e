package jp.co.bririnix.android.connect.pointpurchase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bririnix.android.connect.net.HttpDownloader;
import jp.co.bririnix.android.connect.net.JsonWrapper;

public final class PurchaseManager
{
  private static PurchaseManager instance = null;
  private PointPurchaseActivity activity;
  private ArrayList requestLog;
  private Scene scene;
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
    String log = "pre[" + this.pendingScene;
    String log2 = "aft[    ->" + scene + "]";
    this.pendingScene = scene;
  }

  public final void enqueue(String signedData, String signature)
  {
    PurchaseOrder tmp = new PurchaseOrder(this);
    tmp.signedData = signedData;
    tmp.signature = signature;
    this.requestLog.add(tmp);
  }

  public final void attach(PointPurchaseActivity activity)
  {
    this.activity = activity;
    this.appId = this.activity.getAppId();
  }

  public final void start()
  {
    this.active = true;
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
      String log = "mLogQue.size()=" + this.requestLog.size();

      if (this.requestLog.size() > 0)
        changeScene(Scene.SCENE_REQUEST);
    }
    String Params;
    HashMap param;
    
    if (this.scene == Scene.SCENE_REQUEST)
    {

      final String url = PaymentApi.getBaseUrl() + "ChangeBuyHistory";
      String paymentId =  ((PurchaseOrder)this.requestLog.get(0)).signedData;
      String statusId = ((PurchaseOrder)this.requestLog.get(0)).signature;
      
      param = new HashMap();
      param.put("paymentId",paymentId);
      param.put("statusId",statusId);
      Params = PaymentApi.buildParams(param, "ChangeBuyHistory");
      
      try
      {
        if (HttpDownloader.startRequest(url, 1, Params.getBytes(HttpDownloader.getCharset()), 2))
          changeScene(Scene.SCENE_RESPONSE);
      }
      catch (UnsupportedEncodingException encodingException)
      {
        encodingException.printStackTrace();
      }
    }
    else if (this.scene == Scene.SCENE_RESPONSE)
    {
      String json_str; 
      JsonWrapper json_data;
      
      if (HttpDownloader.getState() == 4)
      {
    	json_str = HttpDownloader.getResponseText();
        json_data = new JsonWrapper(json_str);
        
        String log = "JSON Data Check RespondFlag -> " + json_data.getString("respondFlag");

        if (this.requestLog.size() > 0)
          this.requestLog.remove(0);
        HttpDownloader.cleanup();
        changeScene(Scene.SCENE_CHECK);
      }
      else if (HttpDownloader.getState() == 5)
      {
        if (this.requestLog.size() > 0)
          this.requestLog.remove(0);
        HttpDownloader.cleanup();
        changeScene(Scene.SCENE_CHECK);
      }
    }
    else if (this.scene == Scene.SCENE_CHECK)
    {
      if (this.requestLog.size() == 0)
        this.active = false;
      else
        changeScene(Scene.SCENE_MAIN);
    }
    if (this.scene != this.pendingScene)
      this.scene = this.pendingScene;
  }
}
