/*
 * Single shared relay for registration messages. Whichever Handler was registered last receives
 * them, and send posts a copy so the caller keeps its own Message.
 */
package jp.co.bririnix.android.connect.net;

import android.os.Handler;
import android.os.Message;

/**
 * 登録IDを登録済みのハンドラへ渡す.
 */
public final class RegistrationHandler {

    /** インスタンス */
    private static final RegistrationHandler instance = new RegistrationHandler();

    /** 送信先ハンドラ */
    private Handler handler;

    private RegistrationHandler() {
    }

    public static RegistrationHandler getInstance() {
        return instance;
    }

    public void register(Handler handler) {
        this.handler = handler;
    }

    /**
     * メッセージの複製をハンドラへ送る. ハンドラがなければ何もしない.
     */
    public void send(Message msg) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(msg));
        }
    }
}
