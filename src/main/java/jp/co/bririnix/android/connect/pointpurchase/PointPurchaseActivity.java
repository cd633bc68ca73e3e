/*
 * Runs a point purchase as a polled state machine: each runFlow step either advances flowState at
 * once or waits on a dialog, an HTTP request or a billing result. The order is agreement dialog,
 * billing support check, item list from GetPointList, buy button, and order id from SetOrderId.
 * Next come the market purchase with a timeout and then AddPoints, after which notifications are
 * confirmed. Dialogs are posted through UiHandler and awaited with DialogManager.isBusy. HTTP goes
 * through the static HttpDownloader and its state. Billing results arrive through the observer and
 * refreshPurchaseState. Every path ends in ALL_END, which clears dialogs and finishes the
 * activity.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.DialogManager;
import jp.co.bririnix.android.connect.net.HttpDownloader;
import jp.co.bririnix.android.connect.net.JsonWrapper;
import jp.co.bririnix.moecurenet.R;

/**
 * ポイント購入画面. ActivityTask が約100msごとに runFlow() を呼び、FlowState を進める.
 */
public class PointPurchaseActivity extends AppliActivity implements View.OnClickListener
{
    /** 課金サービス対応済みフラグ */
    private static boolean billingSupported = false;
    /** SetOrderId で得た支払いID */
    private static String paymentId = "";

    /**
     * Latest purchase state from the observer. It is reset to null before each market request and
     * only PURCHASED moves the flow on.
     */
    PurchaseState purchaseResult;
    Set ownedIds = new HashSet();
    ItemAdapter itemAdapter;
    Cursor historyCursor;

    private FlowState flowState = FlowState.START;
    /**
     * Set by onBillingAvailable and polled by BILLING_SUPPORT_CHECK after the service has been
     * created.
     */
    private boolean billingAvailable = false;
    private Handler handler;
    private UiHandler uiHandler;
    private ActivityTask activityTask;
    private DialogManager dialogManager;
    private PollTimer pollTimer;
    private PtBillServ billServ;
    private PurchaseDatabase purchaseDatabase;
    private PurchaseManager purchaseManager;
    private Spinner itemSpinner;
    /**
     * PurchaseRequest entries in the same order as the spinner's records, so the selected position
     * indexes both.
     */
    private ArrayList items;
    private PurchaseRequest selected;

    public static String getPaymentId()
    {
        return paymentId;
    }

    static void logPurchaseStatus(String id, String text)
    {
        String log = id + ": " + text;
    }

    static void markBillingSupported()
    {
        billingSupported = true;
    }

    public final PurchaseManager getPurchaseManager()
    {
        return this.purchaseManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_purchase);
        // One handler both runs the flow loop and receives the buy button's message 0. It is also
        // handed to the purchase observer.
        this.handler = new ActivityHandler(this);
        this.uiHandler = new UiHandler(this);
        this.activityTask = new ActivityTask(this);
        this.dialogManager = new DialogManager(this);
        this.pollTimer = new PollTimer(this);
        // The shared manager is attached to this screen and started. runFlow then updates it on
        // every tick while it is active.
        this.purchaseManager = PurchaseManager.getInstance();
        this.purchaseManager.attach(this);
        this.purchaseManager.start();

        this.itemSpinner = findViewById(R.id.item_choices);
        // An empty adapter until the item list arrives, when a new adapter replaces it.
        this.itemAdapter = new ItemAdapter(this, new PurchaseRecord[0]);
        this.itemSpinner.setAdapter(this.itemAdapter);
        findViewById(R.id.buy_button).setOnClickListener(this);
        this.purchaseDatabase = new PurchaseDatabase(this);
        // The history cursor stays open while the list shows it and is closed in onDestroy,
        // together with the database.
        this.historyCursor = this.purchaseDatabase.queryAllPurchasedHistoryItems();
        ((ListView) findViewById(R.id.history_list)).setAdapter(new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_2, this.historyCursor,
                new String[] { PurchaseDatabase.PRODUCT_ID_COL, PurchaseDatabase.ORDER_ID_COL },
                new int[] { android.R.id.text1, android.R.id.text2 }));

        // HttpDownloader is static. It is reset and started here and stopped in onDestroy.
        HttpDownloader.reset();
        HttpDownloader.start();
        this.handler.post(this.activityTask);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The pending flow step is removed first, so no tick runs against the service, cursor or
        // database after they are released.
        this.handler.removeCallbacks(this.activityTask);
        if (this.billServ != null)
        {
            // billServ exists only once BILLING_SUPPORT_CHECK has run, hence the null check.
            this.billServ.unbindMarketService();
        }
        HttpDownloader.stop();
        this.historyCursor.close();
        this.purchaseDatabase.close();
    }

    @Override
    public void onClick(View view)
    {
        // 購入ボタン
        this.handler.sendEmptyMessage(0);
    }

    /** ActivityHandler: 購入ボタンが押された. */
    final void handleActivityMessage(Message message)
    {
        // Presses outside the item-selection wait are ignored, so pressing again during a purchase
        // does nothing.
        if (this.flowState == FlowState.PURCHASE_SELLECT_WAIT_ITEMLIST)
        {
            this.flowState = FlowState.PURCHASE_PUSH_ON_BUYBUTTON;
        }
    }

    /** UiHandler: message.what の DialogId のダイアログを表示する. */
    final void showDialogMessage(Message message)
    {
        // The previous dialog is cleared first, so only one dialog is shown at a time. Ids without
        // a case show nothing.
        DialogId id = DialogId.fromOrdinal(message.what);
        this.dialogManager.clear();
        switch (id)
        {
        case AGREEMENT_FOR_USE:
            this.dialogManager.showConfirm(getString(R.string.pp_agreement), getString(R.string.pp_agree), getString(R.string.pp_decline));
            break;
        case SHOW_CONNECTING:
            this.dialogManager.showWaiting(getString(R.string.pp_connecting));
            break;
        case WAIT_GOOGLE_PURCHASE:
            this.dialogManager.showWaiting(getString(R.string.pp_wait_market));
            break;
        case POINTADD_CONNECT_INDICATOR:
            this.dialogManager.showWaiting(getString(R.string.pp_pointadd_indicator));
            break;
        case BILLING_NOT_SUPPORTED:
            this.dialogManager.showAlert(getString(R.string.pp_billing_not_supported), getString(R.string.pp_ok));
            break;
        case SHOW_CONNECTION_ERROR:
            this.dialogManager.showAlert(getString(R.string.pp_connection_error), getString(R.string.pp_ok));
            break;
        case TIMEOUT_GOOGLE_PURCHASE:
            this.dialogManager.showAlert(getString(R.string.pp_market_timeout), getString(R.string.pp_ok));
            break;
        case POINTADD_CONNECT_RESULT:
            this.dialogManager.showAlert(getString(R.string.pp_pointadd_result), getString(R.string.pp_ok));
            break;
        case POINTADD_ERROR_DATA:
            this.dialogManager.showAlert(getString(R.string.pp_pointadd_error_data), getString(R.string.pp_ok));
            break;
        case POINTADD_ERROR_NETWORK:
            this.dialogManager.showAlert(getString(R.string.pp_pointadd_error_network), getString(R.string.pp_ok));
            break;
        default:
            break;
        }
    }

    /** ダイアログを出し、閉じられるのを state で待つ. */
    private void showDialogThen(DialogId id, FlowState state)
    {
        // The mark is set before the dialog message is even handled, so it is already set when the
        // next runFlow step polls the dialog manager. The new state is examined only on that next
        // step.
        this.dialogManager.markAwaitingClose();
        this.uiHandler.sendEmptyMessage(id.ordinal());
        this.flowState = state;
    }

    final void dismissDialog()
    {
        this.dialogManager.clear();
    }

    final void onBillingAvailable()
    {
        this.billingAvailable = true;
    }

    /** 購入済みになったらポイント加算へ進む. */
    final void refreshPurchaseState()
    {
        // Ignored unless the flow is waiting for the market, so a PURCHASED arriving after the
        // timeout alert does not start AddPoints.
        if (this.flowState == FlowState.PURCHASE_CONNECT_WAIT_GOOGLESETTLE && this.purchaseResult == PurchaseState.PURCHASED)
        {
            this.flowState = FlowState.PURCHASE_CONNECT_START_WLAPIPOINTADD;
        }
    }

    /**
     * Builds the parameters for the named API and starts the request. A false result, including an
     * unsupported charset, leaves flowState unchanged, so the same start state tries again on the
     * next tick.
     */
    private boolean post(String name, HashMap param)
    {
        try
        {
            return HttpDownloader.startRequest(PaymentApi.getBaseUrl() + name, HttpDownloader.POST,
                    PaymentApi.buildParams(param, name).getBytes(HttpDownloader.getCharset()), HttpDownloader.NET);
        }
        catch (UnsupportedEncodingException e)
        {
            return false;
        }
    }

    /** 受信した JSON を返し、通信を片付ける. */
    private JsonWrapper response()
    {
        // The text is read before cleanup. Each completed request is read exactly once through
        // this method.
        JsonWrapper json = new JsonWrapper(HttpDownloader.getResponseText());
        HttpDownloader.cleanup();
        return json;
    }

    /** ActivityTask: フローを1ステップ進める. */
    final void runFlow()
    {
        // The purchase manager is updated on every tick, before the flow step and whatever the
        // state.
        if (this.purchaseManager.isActive())
        {
            this.purchaseManager.update();
        }
        // A fresh map on every tick. Only the request-starting states fill it.
        HashMap param = new HashMap();
        switch (this.flowState)
        {
        case START:
            this.flowState = FlowState.ANDROID_VERSION_CHECK;
            break;
        case ANDROID_VERSION_CHECK:
            // minSdkVersion 8: 課金サービス (Android 1.6 以降) は常に対応版
            this.flowState = FlowState.AGREEMENT_FOR_USE_SHOW_DIALOG_INIT;
            break;
        case AGREEMENT_FOR_USE_SHOW_DIALOG_INIT:
            showDialogThen(DialogId.AGREEMENT_FOR_USE, FlowState.AGREEMENT_FOR_USE_SHOW_DIALOG);
            break;
        case AGREEMENT_FOR_USE_SHOW_DIALOG:
            if (!this.dialogManager.isBusy(false))
            {
                // Only state 2 continues. Any other way of closing the agreement ends the screen.
                this.flowState = this.dialogManager.getState() == 2 ? FlowState.BILLING_SUPPORT_CHECK : FlowState.ALL_END;
            }
            break;
        case BILLING_SUPPORT_CHECK:
            // The first pass creates the service, registers the observer and sends the check.
            // Later passes wait for onBillingAvailable, or for a connected service that reported
            // no support.
            if (this.billServ == null)
            {
                this.billServ = new PtBillServ();
                this.billServ.attachContext(this);
                this.billServ.attachPointPurchase(this);
                PurchaseObserverRegistry.setObserver(new PointPurchaseObserver(this, this.handler));
                if (!this.billServ.checkBillingSupported())
                {
                    showDialogThen(DialogId.BILLING_NOT_SUPPORTED, FlowState.BILLING_NOT_SUPPORTED_DIALOG);
                }
            }
            else if (this.billingAvailable)
            {
                this.flowState = FlowState.PURCHASE_CONNECT_START_ITEMLIST;
            }
            else if (PtBillServ.marketBillingService != null)
            {
                // 接続済みで対応の通知なし
                showDialogThen(DialogId.BILLING_NOT_SUPPORTED, FlowState.BILLING_NOT_SUPPORTED_DIALOG);
            }
            // With no binding yet and no answer, the step simply repeats on the next tick.
            break;
        // All three states wait for the user to close the alert and then end the screen.
        case BILLING_NOT_SUPPORTED_DIALOG:
        case CONNECTION_ERROR_DIALOG_WAIT:
        case PURCHASE_END_WAIT_DIALOG:
            if (!this.dialogManager.isBusy(false))
            {
                this.flowState = FlowState.ALL_END;
            }
            break;
        case PURCHASE_CONNECT_START_ITEMLIST:
            param.put("appId", getAppId());
            // If the request cannot start, the state is kept and the request is tried again on the
            // next tick.
            if (post("GetPointList", param))
            {
                showDialogThen(DialogId.SHOW_CONNECTING, FlowState.PURCHASE_CONNECT_WAIT_ITEMLIST);
            }
            break;
        case PURCHASE_CONNECT_WAIT_ITEMLIST:
            if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_END)
            {
                JsonWrapper json = response();
                // A reply whose respondFlag is not OK counts as zero items, the same as an empty
                // list.
                int count = "OK".equals(json.getString("respondFlag")) ? json.getArrayLength("itemList") : 0;
                PurchaseRecord[] records;
                if (count > 0)
                {
                    this.items = new ArrayList();
                    records = new PurchaseRecord[count];
                    for (int i = 0; i < count; i++)
                    {
                        String itemId = json.getArrayString("itemList", i, "itemId");
                        String name = json.getArrayString("itemList", i, "name");
                        this.items.add(new PurchaseRequest(this, itemId, name));
                        // kind must exactly match an ItemKind constant name, because valueOf
                        // throws on anything else.
                        records[i] = new PurchaseRecord(itemId, name, ItemKind.valueOf(json.getArrayString("itemList", i, "kind")));
                    }
                }
                else
                {
                    // サーバに商品がなければ既定の一覧
                    this.items = new DefaultItemList(this);
                    // Fallback records use the item id as the display name and are all UNMANAGED.
                    records = new PurchaseRecord[this.items.size()];
                    for (int i = 0; i < records.length; i++)
                    {
                        PurchaseRequest request = (PurchaseRequest) this.items.get(i);
                        records[i] = new PurchaseRecord(request.itemId, request.itemId, ItemKind.UNMANAGED);
                    }
                }
                this.itemAdapter = new ItemAdapter(this, records);
                this.itemSpinner.setAdapter(this.itemAdapter);
                // The owned-id query runs on its own thread and posts IdsUpdateTask back to the
                // handler, which keeps the database read off the main thread.
                new Thread(new Runnable() {
                    public void run()
                    {
                        handler.post(new IdsUpdateTask(PointPurchaseActivity.this, purchaseDatabase.queryOwnedIds()));
                    }
                }).start();
                // Only the connecting dialog is cleared here. No dialog is awaited while the user
                // chooses an item.
                this.dialogManager.clear();
                this.flowState = FlowState.PURCHASE_SELLECT_WAIT_ITEMLIST;
            }
            else if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_ERR)
            {
                // response() is not used on error, so cleanup is called directly.
                HttpDownloader.cleanup();
                showDialogThen(DialogId.SHOW_CONNECTION_ERROR, FlowState.CONNECTION_ERROR_DIALOG_WAIT);
            }
            break;
        case PURCHASE_SELLECT_WAIT_ITEMLIST:
            // Stays idle until handleActivityMessage sees the buy button.
            break;
        case PURCHASE_PUSH_ON_BUYBUTTON:
            // Spinner positions match items because records and items were built from the same
            // list in the same order.
            this.selected = (PurchaseRequest) this.items.get(this.itemSpinner.getSelectedItemPosition());
            this.flowState = FlowState.PURCHASE_CONNECT_START_SETORDERID;
            break;
        case PURCHASE_CONNECT_START_SETORDERID:
            param.put("appId", getAppId());
            // The session id comes from the intent extras, for example those placed by
            // BrowserActivity.getPointPurchaseParams.
            param.put("sessionId", getIntent().getStringExtra("connect_session_id"));
            param.put("itemId", this.selected.itemId);
            if (post("SetOrderId", param))
            {
                showDialogThen(DialogId.SHOW_CONNECTING, FlowState.PURCHASE_CONNECT_WAIT_SETORDERID);
            }
            break;
        case PURCHASE_CONNECT_WAIT_SETORDERID:
            if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_END)
            {
                JsonWrapper json = response();
                if ("OK".equals(json.getString("respondFlag")))
                {
                    // Kept in a static field so getPaymentId returns it, and also copied to the
                    // request's order id.
                    paymentId = json.getString("paymentId");
                    this.selected.orderId = paymentId;
                    this.flowState = FlowState.PURCHASE_CONNECT_START_GOOGLESETTLE;
                }
                else
                {
                    // A reply that is not OK is shown as a connection error too.
                    showDialogThen(DialogId.SHOW_CONNECTION_ERROR, FlowState.CONNECTION_ERROR_DIALOG_WAIT);
                }
            }
            else if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_ERR)
            {
                HttpDownloader.cleanup();
                showDialogThen(DialogId.SHOW_CONNECTION_ERROR, FlowState.CONNECTION_ERROR_DIALOG_WAIT);
            }
            break;
        case PURCHASE_CONNECT_START_GOOGLESETTLE:
            // Billing state and purchaseResult are cleared and the timer armed before the request,
            // so a result from an earlier purchase cannot satisfy this wait.
            PtBillServ.reset();
            this.purchaseResult = null;
            this.pollTimer.arm();
            // The state switches before requestPurchase, so a result delivered during that call
            // already finds the flow in the waiting state that refreshPurchaseState checks.
            showDialogThen(DialogId.WAIT_GOOGLE_PURCHASE, FlowState.PURCHASE_CONNECT_WAIT_GOOGLESETTLE);
            this.billServ.requestPurchase(this.selected.itemId, this.selected.developerPayload);
            break;
        case PURCHASE_CONNECT_WAIT_GOOGLESETTLE:
            // Each tick advances the timer. Results other than PURCHASED keep the flow waiting
            // until the timeout alert.
            this.pollTimer.advance();
            if (this.pollTimer.isTimedOut())
            {
                this.pollTimer.reset();
                showDialogThen(DialogId.TIMEOUT_GOOGLE_PURCHASE, FlowState.PURCHASE_END_WAIT_DIALOG);
            }
            break;
        case PURCHASE_CONNECT_START_WLAPIPOINTADD:
            // paymentId is the value saved from the SetOrderId reply.
            param.put("paymentId", paymentId);
            param.put("sessionId", getIntent().getStringExtra("connect_session_id"));
            if (post("AddPoints", param))
            {
                showDialogThen(DialogId.POINTADD_CONNECT_INDICATOR, FlowState.PURCHASE_CONNECT_WAIT_WLAPIPOINTADD);
            }
            break;
        case PURCHASE_CONNECT_WAIT_WLAPIPOINTADD:
            if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_END)
            {
                boolean ok = "OK".equals(response().getString("respondFlag"));
                // Notifications are confirmed only after the server reports the points added, so a
                // failed AddPoints leaves them unconfirmed.
                if (ok && PtBillServ.getNotificationCount() > 0)
                {
                    this.billServ.confirmNotifications();
                }
                // Any reply that is not OK shows the invalid-data alert. Both outcomes end once
                // the alert is closed.
                showDialogThen(ok ? DialogId.POINTADD_CONNECT_RESULT : DialogId.POINTADD_ERROR_DATA, FlowState.PURCHASE_END_WAIT_DIALOG);
            }
            else if (HttpDownloader.getState() == HttpDownloader.STATUS_COMMUNICATE_ERR)
            {
                HttpDownloader.cleanup();
                showDialogThen(DialogId.POINTADD_ERROR_NETWORK, FlowState.PURCHASE_END_WAIT_DIALOG);
            }
            break;
        case ALL_END:
            // Returns without reposting, which ends the loop.
            this.dialogManager.clear();
            finish();
            return;
        default:
            break;
        }
        // Every state except ALL_END reaches this repost, giving one step per 100 ms.
        this.handler.postDelayed(this.activityTask, 100);
    }
}
