/*
 * Turns message codes into dialog actions on the account screen through the activity's mDM: 0
 * shows the select-account alert with an OK button, 1 shows a waiting indicator and 2 clears
 * dialogs. Any other code is ignored.
 */
package jp.co.bririnix.android.connect.account;

import android.os.Handler;
import android.os.Message;

import jp.co.bririnix.moecurenet.R;

/**
 * アカウント選択画面用ハンドラ
 */
final class AccountMessageHandler extends Handler {

    private AccountActivity activity;

    /**
     * コンストラクタ
     * @param activity
     */
    AccountMessageHandler(AccountActivity activity) {
        // The no-argument Handler constructor binds to the looper of the thread that creates it,
        // so messages sent from background work run these dialog calls on that thread.
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {

        // アカウント選択メッセージの表示
        if (msg.what == 0) {
            activity.mDM.showAlert(this.activity.getResources().getString(R.string.dialog_select_account_msg), "OK");
        }
        // ローディングダイアログの表示
        else if (msg.what == 1) {
            activity.mDM.showWaiting(this.activity.getResources().getString(R.string.loading_dialog_indicator));
        }
        // ダイアログの消去
        else if (msg.what == 2) {
            activity.mDM.clear();
        }
    }
}
