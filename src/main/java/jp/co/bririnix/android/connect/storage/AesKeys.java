package jp.co.bririnix.android.connect.storage;

import android.util.Log;

import java.io.IOException;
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
     * @throws IOException Base64形式の入力文字列の読み込みに失敗した場合
     */
	public static Key keyFromBase64(final String base64encodedKey) throws IOException {
		String METHOD = "CryptAes";
	    String LOG = "base64encodedKey=";

	    // 鍵そのものはログに出さない
	    Log.d( METHOD, LOG + "****" );
	    final byte[] raw = ByteEncoder.decode(base64encodedKey);
	    final Key key = new SecretKeySpec(raw, "AES");
	    return key;

    }

}
