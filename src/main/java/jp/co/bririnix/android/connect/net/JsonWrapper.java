/*
 * Wraps one org.json JSONObject and offers lookups that never throw JSONException. A missing key,
 * a wrong type or no parsed document gives null, or -1 from getArrayLength. parse replaces the
 * held object, and every getter reads the object parsed last.
 */
package jp.co.bririnix.android.connect.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON用クラス
 * 
 */
public final class JsonWrapper {

    /**
     * Jsonのオブジェクト.
     */
    private JSONObject json = null;

    /**
     * コンストラクタ.
     */
    public JsonWrapper() {
    }

    /**
     * コンストラクタ.
     * 
     * @param jsonText JSON文字列
     */
    public JsonWrapper(String jsonText) {
        // The parse result is dropped here; invalid text leaves json null, so every getter returns
        // null or -1.
        parse(jsonText);
    }

    /**
     * コンストラクタ.
     * 
     * @param obj JSONオブジェクト
     */
    public JsonWrapper(JSONObject obj) {
        json = obj;
    }

    /**
     * 文字列を取得する.
     * @param obj JSONオブジェクト
     * @param key キー
     * @return 文字列
     */
    private static String safeGetString(JSONObject obj, final String key) {
        String ret = null;
        try {
            // A null object gives null without any lookup, so a failed lookup can be passed
            // straight in.
            ret = obj != null ? obj.getString(key) : null;
        } catch (JSONException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * JSON配列の文字列を取得する.
     * 
     * @param name 名前
     * @param position 位置
     * @param key キー
     * @return JSON配列文字列
     */
    public final String getArrayString(final String name, final int position, final String key) {
        JSONObject obj = null;
        try {
            // A missing or non-array name and a position outside the array both throw
            // JSONException and give null; for example, position 3 of a 3-element array.
            obj = json != null ? json.getJSONArray(name).getJSONObject(position) : null;
        } catch (JSONException e) {
            obj = null;
        }
        return safeGetString(obj, key);
    }

    /**
     * JSONを解析する.
     * 
     * @param jsonText JSON文字列
     * @return 解析に成功した場合はtrue そうでない場合はfalse
     */
    public final boolean parse(final String jsonText) {
        boolean ret = true;
        try {
            // The old object is dropped before the new one is built, so a failed parse leaves json
            // null instead of keeping the previous document.
            if (json != null)
                json = null;
            json = new JSONObject(jsonText);
        } catch (JSONException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * JSONオブジェクトを取得する.
     * 
     * @param name 名前
     * @return JSONオブジェクト
     */
    public final JSONObject getObject(final String name) {
        JSONObject ret = null;
        try {
            ret = json != null ? json.getJSONObject(name) : null;
        } catch (JSONException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * 文字列を取得する.
     * 
     * @param name 名前
     * @return 文字列
     */
    public final String getString(final String name) {
        return safeGetString(json, name);
    }

    /**
     * 配列のサイズを取得する.
     * 
     * @param name 名前
     * @return サイズ
     */
    public final int getArrayLength(final String name) {
        // -1 separates a missing or non-array name from an empty array, which gives 0.
        int ret = -1;

        if (json != null) {
            try {
                JSONArray array = json.getJSONArray(name);
                ret = array.length();
            } catch (JSONException e) {
            }
        }

        return ret;
    }
}
