/*
 * Steps of AccountActivity.routine(), listed in flow order from INIT through account choice, token
 * fetch and server exchange to FINISH.
 */
package jp.co.bririnix.android.connect.account;

/**
 * AccountActivityで利用するアカウント取得処理のシーン定義.
 *
 * 処理の順に並んでいる。
 *
 */
enum Scene {




	INIT

	// Google アカウントを取得する
	, GET_ACCOUNTS

	// アカウント選択ダイアログを表示させる
	, SELECT_ACCOUNT_DIALOG_SHOW

	// アカウントリストを出す
	, SELECT_ACCOUNT

	// アカウントの選択を待つ
	, SELECT_ACCOUNT_WAIT

	, REGIST_CALLBACK

	, CREATE_TOKEN

	// トークン取得を待つ
	, GET_TOKEN_WAIT

	// トークンをサーバへ送信する
	, SEND_TOKEN
	, RESPONSE_WAIT

	// 終了
	, END_PROCESS

	// 完了
	, FINISH

}
