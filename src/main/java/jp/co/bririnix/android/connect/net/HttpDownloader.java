/*
 * Runs one HTTP request at a time on a background thread, with all its state held in static fields
 * that callers poll. The caller calls reset, then start to launch the worker, then startRequest to
 * queue a request. The worker moves state from INIT to OPEN to NOW and ends in END or ERR; the
 * caller then reads getResponseText, calls cleanup to return to idle (0) and stop to end the
 * thread. state is volatile because the worker writes it while the caller reads it from another
 * thread.
 */
package jp.co.bririnix.android.connect.net;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTPダウンローダ
 * 
 */
public final class HttpDownloader implements Runnable {

    /**
     * スレッド停止用.
     */
    private static volatile boolean stopped;

    /**
     * コンテンツ長.
     */
    private static int contentLength;

    /**
     * 受信済みバイト数.
     */
    private static int bytesRead;

    /**
     * 処理ステータス.
     */
    private static volatile int state;

    /**
     * リクエスト開始待ち.
     */
    public static final int STATUS_COMMUNICATE_INIT = 1;

    /**
     * 接続中.
     */
    public static final int STATUS_COMMUNICATE_OPEN = 2;

    /**
     * 受信中.
     */
    public static final int STATUS_COMMUNICATE_NOW = 3;

    /**
     * 通信完了.
     */
    public static final int STATUS_COMMUNICATE_END = 4;

    /**
     * 通信エラー.
     */
    public static final int STATUS_COMMUNICATE_ERR = 5;

    /**
     * エラーコード.
     */
    private static int errorCode;

    /**
     * レスポンスコード.
     */
    private static int responseCode;

    /**
     * リクエスト開始時刻.
     */
    private static long requestStartTime;

    /**
     * キャッシュリクエストの開始時刻.
     */
    private static long cacheTime;

    /**
     * ネットリクエストの開始時刻.
     */
    private static long networkTime;

    /**
     * 通信スレッド.
     */
    private static Thread thread;

    /**
     * GET リクエストの種別.
     */
    public static final int GET = 0x0;

    /**
     * POST リクエストの種別.
     */
    public static final int POST = 0x1;

    /**
     * NET リクエストの種別.
     */
    public static final int NET = 0x2;

    /**
     * CACHE リクエストの種別.
     */
    public static final int CACHE = 0x1;

    /**
     * ブロックサイズ.
     */
    private static final int BLOCK_SIZE = 32768;

    /**
     * リクエスト種別.
     */
    private static int requestType;

    /**
     * インスタンス.
     */
    private static HttpDownloader instance;

    /**
     * HTTP Connection.
     */
    private static HttpURLConnection connection;

    /**
     * INPUT STREAM.
     */
    private static InputStream inputStream;

    /**
     * URL.
     */
    private static String url;

    /**
     * post sequence.
     */
    private static int postStage;

    /**
     * POST データ.
     */
    private static byte[] postData;

    /**
     * FORM データ.
     */
    private static String formData;

    /**
     * リクエストメソッド.
     */
    private static int requestMethod;

    /**
     * 受信バッファ.
     */
    private static byte[] buffer;

    /**
     * retry 回数.
     */
    private static int retryCount;

    /**
     * キャッシュバッファ.
     */
    private static byte[] cachedBuffer;

    /**
     * JSONパーサ.
     */
    private static JsonWrapper parser;

    /**
     * キャラセットの位置.
     */
    private static int charsetIndex;

    /**
     * 試行回数.
     */
    private static int attempts;

    /**
     * キャラセット一覧.
     */
    private static String[] charsets;

    /**
     * static constructor.
     */
    static {
        // Only one charset is listed and charsetIndex is only ever set to 0, so every encode and
        // decode uses UTF-8.
        charsets = new String[] { "UTF-8" };
    }

    /**
     * コンストラクタ.
     */
    private HttpDownloader() {

    }

    /**
     * HTTPダウンロードをリセットする.
     */
    public static void reset() {
        // Creates the Runnable that start hands to the new Thread. Calling start after stop
        // without a reset gives a thread with no target, which does nothing. State 0 marks idle,
        // the only state startRequest accepts.
        instance = new HttpDownloader();
        contentLength = 0;
        bytesRead = 0;
        state = 0;
        errorCode = 0;
        responseCode = HttpURLConnection.HTTP_OK;
        requestStartTime = 0;
        cacheTime = 0;
        networkTime = 0;
        thread = null;
        parser = null;
        attempts = 0;
        charsetIndex = 0;
    }

    /**
     * 処理ステータスにエラーをセットする.
     * 
     * @param code エラーコード
     */
    private static void setError(int code) {
        // Both fields are written together: callers see ERR from getState, then read the code with
        // getErrorCode. Codes used in run are 7 open, 11 POST write, 13 GET connect, 17 response
        // stream, 16 non-200 status, 5 unknown length and 20 any other exception.
        state = STATUS_COMMUNICATE_ERR;
        errorCode = code;
    }

    /**
     * リクエストを開始する.
     * 
     * @param requestUrl URL
     * @param method method
     * @param requestData post データ
     * @param type リクエスト種別
     * @return 要求が送信された場合はtrue そうでない場合はfalse
     */
    public static boolean startRequest(String requestUrl, int method, byte[] requestData, int type) {

        // Rejects the call unless the downloader is idle, so a request in progress is never
        // replaced, and a finished one must be cleaned up first.
        if (!isIdle()) {
            return false;
        }
        url = requestUrl;
        requestMethod = method;

        postStage = 0;
        postData = requestData;
        // The worker acts on INIT at its next poll, so url, method and body must already be set.
        // As a volatile write, this also makes those earlier writes visible to the worker thread.
        state = STATUS_COMMUNICATE_INIT;
        requestType = type;
        // Allows two retries after short reads: each incomplete body decrements this value, and
        // the third one fails the request with 20.
        retryCount = 3;

        return true;
    }

    /**
     * スレッドを停止する.
     */
    public static void stop() {
        // The worker checks stopped at the top of each loop, so it exits after its current pass
        // and sleep. Clearing thread makes isRunning false at once.
        stopped = true;
        instance = null;
        thread = null;
    }

    /**
     * スレッドを開始する.
     */
    public static void start() {
        // Cleared before the thread starts, so the new loop does not exit straight away after an
        // earlier stop.
        stopped = false;
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * ステートを取得する.
     * 
     * @return ステート
     */
    public static int getState() {
        return state;
    }

    /**
     * エラーコードを取得する.
     * @return エラーコード
     */
    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * クリーンアップする.
     */
    public static void cleanup() {
        // The stream and connection are released first, then buffers and counters are cleared.
        // State 0 makes startRequest accept requests again.
        closeConnection();
        state = 0;
        // A CACHE-type body is kept so the next CACHE response of the same length can reuse it.
        // NET is 2 and never matches here; this compares requestType, not the method, even though
        // POST shares the value 1.
        if (requestType == CACHE)
            cachedBuffer = buffer;
        buffer = null;
        bytesRead = 0;
        contentLength = 0;
        errorCode = 0;
        responseCode = HttpURLConnection.HTTP_OK;
        requestType = 0;
        System.gc();
    }

    /**
     * レスポンスのテキストを取得する.
     * @return レスポンスの文字列
     */
    public static String getResponseText() {
        // Decodes the whole buffer with the current charset. Returns null when decoding throws,
        // which includes a null buffer after an empty body or after cleanup.
        String ret = null;
        try {
            ret = new String(buffer, charsets[charsetIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * スレッドが実行中かどうかの判定
     * 
     * @return スレッドが実行中の場合はtrue 停止中の場合はfalse
     */
    public static boolean isRunning() {
        // True from start until stop. It does not tell whether a request is in progress; getState
        // reports that.
        return thread != null;
    }

    /**
     * アテンプトをリセットする.
     */
    public static void resetAttempts() {
        attempts = 0;
    }

    /**
     * キャラセットをリセットする.
     */
    public static void resetCharset() {
        charsetIndex = 0;
    }

    /**
     * キャラセットを取得する.
     * 
     * @return キャラセット
     */
    public static String getCharset() {
        return charsets[charsetIndex];
    }

    /**
     * クライアントが待機しているかどうかの判定.
     * 
     * @return クライアントが待機中の場合はtrue それ以外はfalse
     */
    private static boolean isIdle() {
        // 0 is set by reset, cleanup and an interrupted sleep. END and ERR are not idle, so a
        // finished request blocks new ones until cleanup.
        return state == 0;
    }

    /**
     * コネクションを切断する.
     */
    private static void closeConnection() {
        // Each close is wrapped on its own, so a failure closing the stream still lets the
        // connection be disconnected. A reference is set to null only when its close call returns.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
        }

        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * 通信処理を実行する.
     */
    @Override
    public final void run() {

        // Each pass does one step of the current state. A 50000-byte body that arrives in full
        // reads takes two NOW passes (32768, then 17232 bytes) plus one more to detect the end.
        while (!stopped) {
            try {
                if (state == STATUS_COMMUNICATE_INIT) {
                    // リクエスト開始
                    requestStartTime = SystemClock.uptimeMillis();
                    state = STATUS_COMMUNICATE_OPEN;
                } else if (state == STATUS_COMMUNICATE_OPEN) {

                    // A malformed URL throws here and is caught at the bottom as error 20.
                    URL urlObj = new URL(url);
                    HttpURLConnection conn = null;

                    // 接続要求
                    try {
                        conn = (HttpURLConnection) urlObj.openConnection();
                        connection = conn;

                        // タイムアウトの設定
                        conn.setConnectTimeout(25000);
                        conn.setDoInput(true);
                    } catch (IOException ex) {
                        // continue skips the sleep, so the next pass runs at once and sees ERR. No
                        // branch handles ERR, so the worker just sleeps and polls until cleanup
                        // resets state.
                        setError(7);
                        continue;
                    }

                    // 出力
                    if (requestMethod == POST) {
                        // setDoOutput must come before getOutputStream. Writing the body also
                        // opens the connection, so the POST path has no explicit connect.
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");

                        if (postStage == 0) {
                            if (postData != null) {
                                try {
                                    OutputStream os = conn.getOutputStream();
                                    os.write(postData);
                                    os.close();
                                } catch (IOException ex) {
                                    closeConnection();
                                    setError(11);
                                    continue;
                                }
                            }
                        } else if (postStage == 1 || postStage == 2 || postStage == 3) {

                            OutputStream os = null;
                            OutputStreamWriter bw = null;
                            try {
                                os = conn.getOutputStream();
                                connection.setRequestProperty("Content-Type",
                                        "application/x-www-form-urlencoded");
                                bw = new OutputStreamWriter(os);
                                bw.write(formData, 0, formData.length());
                                bw.flush();

                            } catch (IOException ex) {
                                closeConnection();

                                setError(11);
                                continue;
                            } finally {
                                if (bw != null) {
                                    try {
                                        bw.close();
                                    } catch (IOException e) {

                                    }
                                }
                            }
                        }
                    }

                    // For GET the connection is opened explicitly, so connect failures are
                    // reported as 13 rather than later from getInputStream.
                    if (requestMethod == GET) {
                        try {

                            conn.setRequestMethod("GET");

                            conn.connect();
                        } catch (Exception e) {
                            // 予期せぬ例外エラーも含めて捕捉
                            closeConnection();
                            setError(13);
                            continue;
                        }
                    }

                    requestStartTime = SystemClock.uptimeMillis();
                    if (requestType == CACHE)
                        cacheTime = requestStartTime;
                    else
                        networkTime = requestStartTime;

                    try {
                        // getInputStream throws for error statuses of 400 and above, which gives
                        // 17 before the status check below.
                        inputStream = conn.getInputStream();
                    } catch (IOException ex) {
                        closeConnection();

                        setError(17);
                        continue;
                    }

                    // レスポンスのコード
                    responseCode = conn.getResponseCode();
                    // Any status other than 200, including other 2xx codes, fails with 16.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        closeConnection();
                        setError(16);
                        continue;
                    }

                    // content length
                    contentLength = conn.getContentLength();
                    // getContentLength returns -1 when no Content-Length is sent, for example with
                    // a chunked response, so such responses fail with 5. Here the connection stays
                    // open until cleanup closes it.
                    if (contentLength < 0) {
                        setError(5);
                        continue;
                    }

                    // The buffer is sized exactly to the announced length so reads can fill it in
                    // place. A length of 0 leaves buffer null.
                    buffer = null;
                    if (contentLength > 0) {
                        // A cached buffer of a different length is discarded, so reuse happens
                        // only on an exact size match.
                        if (requestType == CACHE && cachedBuffer != null) {
                            if (cachedBuffer.length != contentLength) {
                                cachedBuffer = null;
                                System.gc();
                            }
                            buffer = cachedBuffer;
                        }
                        if (buffer == null)
                            buffer = new byte[contentLength];
                    }

                    errorCode = 0;
                    bytesRead = 0;
                    state = STATUS_COMMUNICATE_NOW;

                } else if (state == STATUS_COMMUNICATE_NOW) {
                    // 受信処理
                    int readSize = contentLength - bytesRead;
                    // Reads at most BLOCK_SIZE bytes per pass. For example, with 40000 bytes
                    // announced and 32768 already read, the next pass asks for 7232.
                    if (readSize > BLOCK_SIZE)
                        readSize = BLOCK_SIZE;
                    boolean complete = false;
                    // An announced length of 0 drains the stream one byte per pass, keeping none
                    // of the data, until read returns -1.
                    if (contentLength == 0) {
                        int ch = inputStream.read();
                        if (ch == -1)
                            complete = true;
                    } else {
                        int size = inputStream.read(buffer, bytesRead, readSize);
                        // Once the buffer is full, readSize is 0 and read returns 0. One extra
                        // single-byte read checks that the stream really ends; any further byte
                        // means the server sent more than it announced and fails with 20.
                        if (size == 0 && contentLength == bytesRead) {
                            size = inputStream.read();
                            if (size >= 0)
                                throw new Exception("overflow readsize");
                        }
                        if (size < 0)
                            complete = true;
                        else {
                            bytesRead += size;
                        }
                    }

                    if (complete) {
                        /** 正常*/
                        closeConnection();
                        // The stream ended before the announced length, so the request restarts
                        // from INIT on a new connection, with bytesRead reset to 0 when it
                        // reopens.
                        if (bytesRead != contentLength) {
                            // リトライ
                            --retryCount;
                            boolean isRetry = (retryCount > 0);
                            if (!isRetry) {
                                throw new Exception("different size");
                            }
                            state = STATUS_COMMUNICATE_INIT;
                            continue;
                        }
                        state = STATUS_COMMUNICATE_END;
                    }
                }
            } catch (Exception e) {
                /** 例外発生時 */
                closeConnection();
                setError(20);
                responseCode = HttpURLConnection.HTTP_OK;
            }
            try {
                // The 100 ms pause sets the polling rate. An interrupt closes the connection and
                // returns state to idle while the loop keeps running.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                closeConnection();
                state = 0;
            }
        }
    }
}
