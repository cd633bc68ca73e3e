/*
 * Sends a form-encoded POST off the main thread and reports back through a PostResponseHandler.
 * Parameters must all be added before execute. doInBackground encodes them in UTF-8 and hands the
 * reply to a ResponseStatusHandler built on this task. onPostExecute runs on the main thread. It
 * packs a success flag and either responseText or the error text into a Message and sends it to
 * the handler.
 */
package jp.co.bririnix.android.connect.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * パラメータをフォーム形式で POST し、結果をハンドラへ渡す.
 */
public class HttpPostTask extends AsyncTask<Void, Void, Void> {

    /** レスポンス文字列 */
    String responseText;

    /** エラーメッセージ */
    String errorMessage;

    /** 文字コード */
    String encoding = "UTF-8";

    private String url;
    private PostResponseHandler handler;
    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    /**
     * The context is not kept. Only the URL and the handler are needed later.
     */
    public HttpPostTask(Context context, String url, PostResponseHandler handler) {
        this.url = url;
        this.handler = handler;
    }

    public void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    @Override
    protected Void doInBackground(Void... unused) {
        // JVM のプロキシ設定に従う
        CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, encoding));
            client.execute(post, new ResponseStatusHandler(this));
            client.close();
        } catch (IOException e) {
            errorMessage = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Success means only that no error message was recorded. On failure, the error text takes
        // the response's place in the bundle.
        boolean success = errorMessage == null;
        Bundle data = new Bundle();
        data.putBoolean("http_post_success", success);
        data.putString("http_response", success ? responseText : errorMessage);
        Message msg = handler.obtainMessage();
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
