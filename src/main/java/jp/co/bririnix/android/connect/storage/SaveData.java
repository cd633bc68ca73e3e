/*
 * Keeps a small binary record in a 256-byte buffer and stores it in a private app file with a
 * CRC32 check. Callers set the file name and context first, and setContext moves the state to
 * STATE_READY. They then either write strings and call save(), or call load() and read strings
 * back. The state gates every step: writes work only in STATE_READY, and reads only after a
 * successful load. On disk the data is followed by eight big-endian CRC32 bytes.
 */
package jp.co.bririnix.android.connect.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

/**
 * セーブデータ用クラス.
 *
 *
 */

public final class SaveData {

    /**
     * 状態 (エラー).
     */
    private static final int STATE_ERROR = -1;

    /**
     * 状態 (保存エラー).
     */
    private static final int STATE_SAVE_ERROR = -4;

    /**
     * 状態 (CORRUPT).
     */
    private static final int STATE_CORRUPT = -3;

    /**
     * 状態 (読み出しエラー).
     */
    private static final int STATE_LOAD_ERROR = -2;

    /**
     * 状態 (未初期化).
     */
    private static final int STATE_UNINITIALIZED = 0;

    /**
     * 状態 (利用可能).
     */
    public static final int STATE_READY = 1;

    /**
     * 状態 (保存済み).
     */
    private static final int STATE_SAVED = 2;

    /** データ保持バッファ. */
    private byte[] buffer = null;

    /*** データ操作用位置情報. */
    private int position = 0;

    /** 現在の状態. */
    private int state = STATE_UNINITIALIZED;

    /** 保存先ファイル名. */
    private String fileName = null;

    /** Contextの参照. */
    private Context context = null;

    /** 一度保存したかを保持するフラグ. */
    private boolean saved = false;

    /** CRC計算用インスタンス. */
    private CRC32 crc = new CRC32();

    /**
     * コンストラクタ.
     * バッファ領域の確保と、保存先のファイル名の設定を行う。
     */
    public SaveData() {
        context = null;
        buffer = null;
        buffer = new byte[256];
        state = STATE_UNINITIALIZED;
        // context was just set to null, so state stays STATE_UNINITIALIZED here until setContext
        // moves it to STATE_READY.
        if ( ( buffer != null ) && ( context != null ) ) {
            state = STATE_READY;
        }
        saved = false;
        position = 0;
        fileName = "saveData.bin";
    }

    /**
     * データの書き込みができるかを確認する.
     * @param aLen 計算に加えるメモリ上の位置情報
     * @return 書き込み可能な場合true、それ以外の場合false
     */
    private boolean hasRoom( int aLen ) {
        // Fails once position + aLen reaches the buffer length, so at most 255 bytes can be used.
        // A failure also sets STATE_ERROR, which then blocks every later write and read.
        boolean result = true;
        if ( position + aLen >= buffer.length ) {
            state = STATE_ERROR;
            result = false;
        }
        return result;
    }

    /**
     * 現在の状態が書き込み可能かを確認する.
     * @return 結果。stateがSTATE_READYと等しい場合のみ書き込み可能。
     */
    private boolean isWritable() {
        return ( state == STATE_READY );
    }

    /**
     * 現在の状態が読み込み可能かを確認する.
     * @return 結果。stateがSTATE_SAVEDと等しい場合のみ読み込み可能。
     */
    private boolean isReadable() {
        return ( state == STATE_SAVED );
    }

    /**
     * 状態をリセットする.
     */
    public void reset() {
        // Drops the buffer and CRC object. Afterwards setContext no longer reaches STATE_READY, so
        // save and load simply return false.
        buffer = null;
        position = 0;
        context = null;
        state = STATE_UNINITIALIZED;
        saved = false;
        crc = null;
    }

    /**
     * コンテキストを設定する.
     * @param aContext コンテキストの参照
     */
    public void setContext( Context aContext ) {
        context = aContext;
        if ( buffer != null ) {
            state = STATE_READY;
        }
    }

    /**
     * セーブデータのデータファイル名を設定する
     * 初期設定値はsaveData.binになっています。
     * @param aFileName データファイル名
     */
    public void setFileName( String aFileName ) {
        fileName = aFileName;
    }

    /**
     * 現在の状態を取得する.
     * @return 状態
     */
    public int getState() {
        return state;
    }

    /**
     * 文字列をバッファに書き込む.
     * 領域が足りない場合は何もしない。
     * 文字列の終端はNull文字。
     * @param aStr 書き込む文字列
     */
    public void writeString( String aStr ) {
        // Uses the platform default charset. Example: "abc" fills bytes 0 to 2, the terminator
        // goes at 3, and position becomes 4; an empty string writes only the terminator.
        byte[] str = aStr.getBytes();
        int len = str.length;
        // hasRoom runs first so an overflow is always recorded in state. After an overflow the
        // terminator below is skipped too, because the state is no longer writable.
        if ( hasRoom( len ) && isWritable() ) {
            for ( int i = 0; i < len; i++ ) {
                buffer[position + i] = str[i];
            }
            position += len;
        }
        if ( hasRoom( 1 ) && isWritable() ) {
            buffer[position] = 0;
            position += 1;
        }
    }

    /**
     * セーブデータを保存する.
     * @return 保存に成功した場合true、それ以外の場合false
     */
    public boolean save() {
        // Needs STATE_READY, so nothing is saved after a write overflow or an earlier save.
        if ( state != STATE_READY ) {
            return false;
        }

        FileOutputStream os = null;

        try {
            crc.reset();
            // The CRC covers only the data bytes written so far.
            crc.update( buffer, 0, position );
            long crcValue = crc.getValue();
            // CRCを上位バイトから8バイトで末尾に付ける
            if ( hasRoom( 8 ) && isWritable() ) {
                buffer[position + 0] = (byte) ((crcValue >> 56 & 0xff));
                buffer[position + 1] = (byte) ((crcValue >> 48 & 0xff));
                buffer[position + 2] = (byte) ((crcValue >> 40 & 0xff));
                buffer[position + 3] = (byte) ((crcValue >> 32 & 0xff));
                buffer[position + 4] = (byte) ((crcValue >> 24 & 0xff));
                buffer[position + 5] = (byte) ((crcValue >> 16 & 0xff));
                buffer[position + 6] = (byte) ((crcValue >> 8 & 0xff));
                buffer[position + 7] = (byte) ((crcValue >> 0 & 0xff));
                // Example: with "abc" stored (position 4), the CRC fills bytes 4 to 11 and 12
                // bytes are written.
                position += 8;
            }
            // MODE_PRIVATE replaces any existing file with the same name.
            os = context.openFileOutput( fileName, Context.MODE_PRIVATE );
            os.write( buffer, 0, position );
            os.close();
            state = STATE_SAVED;
            saved = true;

            return true;
        } catch ( Exception e ) {
            if ( os != null ) {
                try {
                    os.close();
                } catch ( Exception e2 ) {
                    // 何もしない。
                }
            }
            state = STATE_SAVE_ERROR;
        }

        return false;
    }

    /**
     * セーブデータを読み込む.
     * @return 読み込みに成功した場合true、それ以外の場合false
     */
    public boolean load() {
        // Needs STATE_READY, that is, a context is set and no write or error has happened yet.
        if ( state != STATE_READY ) {
            return false;
        }

        FileInputStream is = null;

        try {
            is = context.openFileInput( fileName );
            // Reads up to 256 bytes in one call; a missing file throws and ends in
            // STATE_LOAD_ERROR.
            int numBytes = is.read( buffer );
            is.close();
            // Set before the CRC check because isReadable() below requires STATE_SAVED.
            state = STATE_SAVED;
            saved = true;

            // The last eight bytes hold the stored CRC. A 12-byte file gives position 4, so the
            // CRC is computed over bytes 0 to 3 and compared with bytes 4 to 11.
            position = numBytes - 8;
            crc.reset();
            crc.update( buffer, 0, position );
            long computedCrc = crc.getValue();
            long storedCrc = 0;
            // 末尾8バイトのCRCを上位バイトから読む
            if ( hasRoom( 8 ) && isReadable() ) {
                storedCrc = (( (long) ( buffer[position + 0] & 0xff ) << 56 )
                                | ( (long) ( buffer[position + 1] & 0xff ) << 48 )
                                | ( (long) ( buffer[position + 2] & 0xff ) << 40 )
                                | ( (long) ( buffer[position + 3] & 0xff ) << 32 )
                                | ( (long) ( buffer[position + 4] & 0xff ) << 24 )
                                | ( (long) ( buffer[position + 5] & 0xff ) << 16 )
                                | ( (long) ( buffer[position + 6] & 0xff ) << 8 )
                                | ( (long) ( buffer[position + 7] & 0xff ) << 0 ) );
                position += 8;
            }
            // Reading restarts from the first data byte.
            position = 0;
            // A mismatch gives STATE_CORRUPT, which blocks every read.
            if ( storedCrc != computedCrc ) {
                state = STATE_CORRUPT;
                saved = false;
                return false;
            }
        } catch ( Exception e ) {
            if ( is != null ) {
                try {
                    is.close();
                } catch ( Exception e2 ) {
                    // 何もしない。
                }
            }
            state = STATE_LOAD_ERROR;
            return false;
        }

        return true;
    }

    /**
     * バッファに終端コードを書き込む.
     * 領域が足りない場合は何もしない。
     */
    public void writeTerminator() {
        if ( hasRoom( 1 ) && isWritable() ) {
            buffer[position] = 0;
            position += 1;
        }
    }

    /**
     * バッファからデータを読み込む.
     * 領域が足りない場合、読み込むデータがない場合、読み込みができない場合0を返す。
     * @return 読み込んだbyte
     */
    public byte readByte() {
        byte result = 0;
        // Returns 0 both for a stored zero byte and for a failed read, so the result alone does
        // not tell them apart.
        if ( hasRoom( 1 ) && isReadable() ) {
            result = buffer[position];
            position += 1;
        }
        return result;
    }

    /**
     * バッファから文字列を読み込む.
     * 文字列の終端はNull文字。
     * 領域が足りない場合、読み込むデータがない場合、読み込みができない場合nullを返す。
     * @return 読み込みに成功した文字列
     */
    public String readString() {

        // 想定される文字列の長さを取り出す。
        // ヌル文字を探す
        int i = 0;
        int j = 0;
        boolean found = false;
        // Searches from position for the zero terminator. If there is none before the end of the
        // buffer, the state becomes STATE_ERROR and null is returned.
        for ( i = position; i < buffer.length; i++ ) {
            if ( buffer[i] == 0 ) {
                j = i - position;
                found = true;
                break;
            }
        }
        if ( !found ) {
            state = STATE_ERROR;
            return null;
        }
        // len counts the terminator so that position skips past it, e.g. "abc" at position 0 gives
        // j = 3 and len = 4.
        int len = j + 1;

        String result = null;
        if ( hasRoom( len ) && isReadable() ) {


            // Decodes with the platform default charset, the same one writeString encodes with.
            result = new String( buffer, position, j );
            position += len;
        }
        return result;
    }

}
