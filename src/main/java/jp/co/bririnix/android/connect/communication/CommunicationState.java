package jp.co.bririnix.android.connect.communication;

// 通信ステート
enum CommunicationState {
    // 初期化
    INIT,

    // AppliログSend
    COMMUNICATE_USE_APPLI_LOG,
    // AppliログSendレスポンス待ち
    COMMUNICATE_RESPONSE_WAIT,

    // 終了
    FINISH
}
