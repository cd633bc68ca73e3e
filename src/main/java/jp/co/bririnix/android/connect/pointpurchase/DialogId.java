/*
 * Names the dialogs of the point purchase screens, with END as the last constant.
 */
package jp.co.bririnix.android.connect.pointpurchase;

enum DialogId
{
	CLEAR,
	BILLING_NOT_SUPPORTED,
    CANNOT_USE_BILLING,
    AGREEMENT_FOR_USE,
    POINTADD_CONNECT_ANNOUNCE,
    POINTADD_CONNECT_INDICATOR,
    POINTADD_CONNECT_INDICATOR_DEBUG,
    POINTADD_CONNECT_RESULT,
    POINTADD_ERROR_DATA,
    POINTADD_ERROR_NETWORK,
    POINTADD_ERROR_NETWORK2,
    SHOW_CONNECTING,
    SHOW_CONNECTION_ERROR,
    FAIL_RUN_PURCHASE_SCREEN,

	// リカバリ状態 成功/失敗
    SHOW_RECOVERY_SUCCESS,
    SHOW_RECOVERY_FAILED,
	// グーグル支払い　タイムアウト & 終了待ち
    TIMEOUT_GOOGLE_PURCHASE,
    WAIT_GOOGLE_PURCHASE,

    DEBUG_CONNECTFLAG_CHECKBOX,

	
    END;

    /**
     * Scans values() to map an ordinal back to its constant; for example 0 gives CLEAR. Any
     * ordinal outside the declared range, negative included, gives null, so callers must handle
     * null.
     */
    public static DialogId fromOrdinal(int ordinal)
    {
        for (DialogId state : values())
        {
            if (state.ordinal() == ordinal) return state;
        }
        return null;
    }
}
