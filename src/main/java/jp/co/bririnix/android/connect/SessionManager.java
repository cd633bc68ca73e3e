/*
 * Keeps the session id as process-wide static state. setCookie extracts it from a cookie string,
 * and the browser sends it with logs, push registration and its back-button result.
 */
package jp.co.bririnix.android.connect;

/**
 * セッション管理: クッキーの connect_session_id を保持する.
 */
public final class SessionManager {

    /** セッションID ("" はなし) */
    private static String sessionId = "";

    private SessionManager() {
    }

    public static void reset() {
        sessionId = "";
    }

    /**
     * "k=v; k=v" 形式のクッキーから connect_session_id を取り出す.
     * @param cookie クッキー (null 可)
     */
    public static void setCookie(String cookie) {
        if (cookie == null) {
            return;
        }
        for (String pair : cookie.split(";")) {
            int eq = pair.indexOf('=');
            // The first matching pair wins, and the key is compared after trimming. From 'a=1;
            // connect_session_id=xyz ' the id becomes 'xyz'. A cookie without the key leaves the
            // old id.
            if (eq > 0 && pair.substring(0, eq).trim().equals("connect_session_id")) {
                sessionId = pair.substring(eq + 1).trim();
                return;
            }
        }
    }

    public static boolean hasSessionId() {
        return !sessionId.equals("");
    }

    public static String getSessionId() {
        return sessionId;
    }
}
