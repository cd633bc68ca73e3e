package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;

/**
* C2DMデータ受信用の基底レシーバ
* 
*/
public abstract class C2DMDataReceiverBase extends BroadcastReceiver {

}
