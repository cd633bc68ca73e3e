/*
 * Reads the status of an HTTP response and writes the outcome onto the HttpPostTask given at
 * construction. After execution the task holds either responseText or errorMessage. The handler
 * always returns null, so results travel only through the task's fields.
 */
package jp.co.bririnix.android.connect.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * POST レスポンス結果処理.
 */
final class ResponseStatusHandler implements ResponseHandler
{
    /** 元(保持)リクエスト. */
    private HttpPostTask request;

    /**
     * Construct.
     * 
     * @param request Reference.<br />
     * 元リクエスト
     */
    ResponseStatusHandler(final HttpPostTask request)
    {
        super();
        this.request = request;
    }

    /**
     * ハンドルメソッド.
     */
    public final Object handleResponse(final HttpResponse response) throws IOException
    {
        // A 200 decodes the whole entity body with the task's encoding. A 404 and every other code
        // leave responseText untouched and set a fixed error message instead.
        switch (response.getStatusLine().getStatusCode())
        {
            case HttpStatus.SC_OK:
                /* 成功 */
                this.request.responseText = EntityUtils.toString(response.getEntity(), this.request.encoding);
                break;
            case HttpStatus.SC_NOT_FOUND:
                /* 404 */
                this.request.errorMessage = "404 Not Found";
                break;
            default:
                /* その他 */
                this.request.errorMessage = "通信エラーが発生";
                break;
        }
        return null;
    }
}
