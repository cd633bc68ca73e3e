package jp.co.bririnix.android.connect.storage;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 の符号化・復号.
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * @throws IOException Base64 として読めない場合
     */
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
