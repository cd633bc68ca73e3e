/*
 * Receives the AccountManager result for an auth token request. When the result asks for a user
 * prompt and none has been shown yet, the prompt activity is started once; otherwise the token
 * string is stored on the shared AccountActivity instance.
 */
package jp.co.bririnix.android.connect.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

/**
* AuthTokenをコールバックで受け取る
* 
*/
final class AccountTokenCallback implements AccountManagerCallback {

    /** AccountActivity */
    private AccountActivity activity;

    /**
    * コンストラクタ
    * 
    * @param activity : AccountActivity
    */
    AccountTokenCallback(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run(AccountManagerFuture future) {
        try {
            // getResult throws if the request was cancelled or failed; the empty catch then ends
            // the callback and leaves mGetToken as it was.
            Bundle result = (Bundle) future.getResult();
            Intent launch = (Intent) result.get(AccountManager.KEY_INTENT);

            // 認証画面への遷移が必要な場合
            if (launch != null && activity.authPromptCount <= 0) {
                activity.authPromptCount = activity.authPromptCount + 1;
                AccountActivity.instance.startActivityForResult(launch, 0);
            }
            else {
                // アカウントACCESS_TOKENを取得
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);

                // ACCESS_TOKEN保存
                AccountActivity.instance.mGetToken = token;
            }
        } catch (Exception e) {
        }
    }
}
