/*
 * Records a tapped account row: the clicked position goes into mAccountNum on the shared
 * AccountActivity instance, and a static flag marks that a choice has been made.
 */
package jp.co.bririnix.android.connect.account;

import android.view.View;
import android.widget.AdapterView;

/**
 * 
 * アカウント選択画面用 クリックイベントのリスナー
 * 
 */
final class AccountItemClickListener implements AdapterView.OnItemClickListener {

    /** AccountActivity */
    private AccountActivity activity;

    /**
     * コンストラクタ
     * @param activity
     */
    AccountItemClickListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // 選択したアカウントの位置をメンバ変数に入れる
        AccountActivity.instance.mAccountNum = position;
        // Only ever set to true here, so later taps simply overwrite the stored position.
        AccountActivity.accountSelected = true;

    }
}
