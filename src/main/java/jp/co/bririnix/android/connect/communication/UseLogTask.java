/*
 * Sends one app-usage log to the server on a thread of its own and records a success marker. run
 * steps through a small state machine over the shared HttpDownloader: it resets and starts the
 * worker, queues a POST with the session and app ids, then polls until the download ends or fails,
 * and stops the worker before finishing. Because HttpDownloader keeps all its state in static
 * fields, two of these tasks running at once would share one request slot.
 */
package jp.co.bririnix.android.connect.communication;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.bririnix.android.connect.ServerUrls;
import jp.co.bririnix.android.connect.net.HttpDownloader;
import jp.co.bririnix.android.connect.storage.SaveData;

/**
 * アプリ使用ログクラス
 */
public final class UseLogTask implements Runnable {

    /** アプリ利用ログURL */
    private String useLogUrl = ServerUrls.addAppUrls[ServerUrls.serverIndex];

    /** 現在の状態 */
    private CommunicationState state = CommunicationState.INIT;

    /** 内部状態 */
    private CommunicationState nextState = CommunicationState.INIT;

    // 内部データ
    private String sessionId = "";
    private String appId = "";
    private String responseBody = "";
    private Context context = null;

    /**
     * コンストラクタ
     */
    public UseLogTask(String sessionId, String appId, Context context) {

        this.state = CommunicationState.INIT;
        this.nextState = CommunicationState.INIT;
        this.sessionId = sessionId;
        this.appId = appId;
        this.context = context;
    }

    @Override
    public final void run() {

        // Each pass handles the current state and sets nextState. The copy at the bottom applies
        // it, so FINISH ends the loop only after the pass that chose it.
        while (state != CommunicationState.FINISH) {
            switch (state) {
            // 初期化
            case INIT:
                // reset must come before start, because start builds the worker thread from the
                // instance that reset creates.
                HttpDownloader.reset();
                HttpDownloader.start();
                this.nextState = CommunicationState.COMMUNICATE_USE_APPLI_LOG;
                break;
            // AppliログSend
            case COMMUNICATE_USE_APPLI_LOG:
                // isRunning only checks that start has created the thread; while it is false, this
                // state repeats without sending anything.
                if (true == HttpDownloader.isRunning()) {

                    try {
                        // Form-style body. For example, session abc and app 42 give
                        // connect_session_id=abc&connect_app_id=42, encoded with the downloader's
                        // charset, UTF-8.
                        String params = "connect_session_id=" + sessionId + "&connect_app_id=" + appId;
                        HttpDownloader.startRequest(this.useLogUrl, HttpDownloader.POST, params
                                .getBytes(HttpDownloader.getCharset()), HttpDownloader.NET);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        this.nextState = CommunicationState.FINISH;
                    }

                    this.nextState = CommunicationState.COMMUNICATE_RESPONSE_WAIT;
                }
                break;
            // AppliログSendレスポンス待ち
            case COMMUNICATE_RESPONSE_WAIT:
                // INIT, OPEN and NOW fall through to default, so the loop keeps polling until the
                // worker reports end or error.
                switch (HttpDownloader.getState()) {
                // Success case: the response counts as accepted when its text contains true
                // anywhere, for example {"result":true}, and only then is useAppli.bin written.
                case HttpDownloader.STATUS_COMMUNICATE_END:
                    // 成功
                    this.responseBody = HttpDownloader.getResponseText();
                    // レスポンス取得
                    if (this.responseBody.indexOf("true") != -1) {
                        // true の場合は保存
                        SaveData saveData = new SaveData();
                        // ファイル名
                        saveData.setFileName("useAppli.bin");
                        saveData.setContext(context);
                        // Stateチェック
                        if (SaveData.STATE_READY == saveData.getState()) {
                            // Reached only when SaveData reports STATE_READY after the file name
                            // and context are set; reset below runs either way.
                            saveData.writeTerminator();
                            // 保存
                            saveData.save();
                        }
                        saveData.reset();
                    }

                    // cleanup returns the downloader to idle (state 0) and stop ends its worker
                    // loop, so a later task can reset and start it again.
                    HttpDownloader.cleanup();
                    HttpDownloader.stop();
                    this.nextState = CommunicationState.FINISH;
                    break;
                // A failed log is dropped; no retry is made here and no file is written.
                case HttpDownloader.STATUS_COMMUNICATE_ERR:
                    // 失敗
                    HttpDownloader.cleanup();
                    HttpDownloader.stop();
                    this.nextState = CommunicationState.FINISH;
                    break;
                default:
                    break;
                }
                break;

            default:
                break;
            }
            if (this.state != this.nextState) {
                this.state = this.nextState;
            }
        }
    }
}
