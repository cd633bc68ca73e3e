/*
 * Response handler for the push report POST. Both the success and failure callbacks are empty, so
 * the server's answer has no effect.
 */
package jp.co.bririnix.android.connect.net;

/**
 * プッシュ通知用ハンドラ
 * 
 */
final class NotificationResponseHandler extends PostResponseHandler {

    /** レシーバー */
    private NotificationReceiver receiver;

    /**
     * コンストラクタ
     * @param receiver レシーバー
     */
    NotificationResponseHandler(NotificationReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    // レスポンスが正常だった場合のコードを実行
    @Override
    public final void onSuccess(String responseString) {
        // 特に処理しない
    }

    // レスポンスが異常だった場合のコードを実行
    @Override
    public final void onFailure() {
        // 特に処理しない
    }

}
