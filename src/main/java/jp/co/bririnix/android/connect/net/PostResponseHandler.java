package jp.co.bririnix.android.connect.net;

import android.os.Handler;
import android.os.Message;

/**
 * 共通レスポンス動作
 * 
 */
public abstract class PostResponseHandler extends Handler {

    // レスポンスハンドラ
    @Override
    public void handleMessage(Message msg) {
        // 失敗か成功かのboolean値をMessageから受け取る
        boolean isSuccess = msg.getData().getBoolean("http_post_success");
        // レスポンスの文字列を受け取る
        String responseString = msg.getData().get("http_response").toString();

        // boolean型のisSuccessの値で処理を変える
        if (isSuccess) {
            // 成功時の処理を実行
            onSuccess(responseString);
        }
        else {
            // 失敗時の処理を実行
            onFailure();
        }
    }

    // onSuccessとonFailureは抽象メソッド
    // オーバーライドして使う
    // レスポンスが正常だった場合のコードを実行
    public abstract void onSuccess(String responseString);

    // レスポンスが異常だった場合のコードを実行
    public abstract void onFailure();
}
