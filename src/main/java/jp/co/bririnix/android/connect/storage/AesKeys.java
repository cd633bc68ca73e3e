/*
 * Turns a Base64 string into an AES SecretKeySpec; the decoded bytes are used as they are, with no
 * length check, and the log line masks the key.
 */
package jp.co.bririnix.android.connect.storage;

import android.util.Base64;
import android.util.Log;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * AESの鍵を生成するためのユーティリティ.
 *
 */
public final class AesKeys {

    /**
     * Base64でエンコードされた文字列から鍵を生成する。
     * @param base64encodedKey Base64でエンコードされた共通鍵
     * @return エンコードされた共通鍵に紐づく、Key
     * @throws IllegalArgumentException Base64形式の入力文字列の読み込みに失敗した場合
     */
	public static Key keyFromBase64(final String base64encodedKey) {
		String METHOD = "CryptAes";
	    String LOG = "base64encodedKey=";

	    // 鍵そのものはログに出さない
	    Log.d( METHOD, LOG + "****" );
	    // With Base64.DEFAULT, malformed input throws IllegalArgumentException.
	    final byte[] raw = Base64.decode(base64encodedKey, Base64.DEFAULT);
	    final Key key = new SecretKeySpec(raw, "AES");
	    return key;

    }

}
