/*
 * Reads and writes single text files under Android/data/ConnectSDK/ on external storage. Both
 * public methods first check that storage is mounted and that a root path is known. For the two
 * device model strings in the checks, the root comes from the EXTERNAL_STORAGE environment
 * variable and mounting is judged by checkSdCardGalaxy; otherwise the Environment API is used.
 * Every failure is caught and reported as null or false instead of being thrown.
 */
package jp.co.bririnix.android.connect.storage;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

/**
 * SDカードのストレージ操作のユーティリティ.
 *
 *
 */
public final class SdCardStorage {

    /**
     * SDカード上のファイルを読み込む.
     *
     * @param aFilePath ファイル名
     * @return 読み込まれた文字列
     */
    public static String readSdCardFile( String aFilePath ) {
        String tmpReadStr = null;
        if ( isSdCardMounted() && getSdCardPath() != null ) {
            String tmpFilePath = getSdCardPath() + "/Android/data/ConnectSDK/" + aFilePath;

            BufferedReader br = null;
            try {
                br = new BufferedReader( new FileReader( tmpFilePath ) );
                // Keeps only the last line read, e.g. a file holding "a" and "b" on two lines
                // gives "b"; an empty or missing file gives null.
                while ( br.ready() ) {
                    tmpReadStr = br.readLine();
                }
            } catch ( Exception e ) {
            }

            // Closed after every outcome, including a read failure.
            if ( br != null ) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }


        return tmpReadStr;
    }

    /**
     * SDカードの接続確認を行う.
     * @return SDカードの接続に成功したらtrue、それ以外はfalse
     */
    private static boolean isSdCardMounted() {
        boolean mounted = false;
        try {
            if ( Build.DEVICE.equals( "SC-02B" ) || Build.DEVICE.equals( "SC-01C" ) ) {
                mounted = checkSdCardGalaxy();
            } else {
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    mounted = true;
                }
            }
        } catch (Exception e) {
        }

        return mounted;
    }

    /**
     * SDカードへデータを書き込む.
     *
     * @param aStr 書き込む文字列
     * @param aFilePath ファイル名
     * @return 書き込みに成功したらtrue、それ以外はfalse
     */
    public static boolean writeSdCardFile( String aStr, String aFilePath ) {
        if ( isSdCardMounted() ) {
            // Free space in bytes is compared with aStr.length(); a size of -1 means it could not
            // be read and also fails the call.
            if ( getSdCardFreeSize() == -1 || getSdCardFreeSize() < aStr.length() ) {
                return false;
            }
            try {
                if ( getSdCardPath() != null ) {
                    String tmpSdCardFilePath = getSdCardPath() + "/Android/data/ConnectSDK/" + aFilePath;

                    File file = new File( tmpSdCardFilePath );
                    // Any old file is deleted first, so the append-mode stream below starts on an
                    // empty file and the call replaces the content.
                    if ( file.exists() ) {
                        file.delete();
                    }
                    // Creates the ConnectSDK directories on first use.
                    file.getParentFile().mkdirs();

                    FileOutputStream fos = new FileOutputStream( file, true );
                    OutputStreamWriter osr = new OutputStreamWriter( fos, "UTF-8" );
                    BufferedWriter bw = new BufferedWriter( osr );

                    bw.write( aStr );
                    bw.flush();
                    bw.close();
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * SDカードの利用確認を行う.
     * @return 利用できる場合はtrue、それ以外はfalse
     */
    private static boolean checkSdCardGalaxy() {
        try {
            String internalPath = Environment.getExternalStorageDirectory().toString();
            String sdPath = getSdCardPath();
            StatFs intstats = new StatFs( internalPath );
            StatFs sdstats = new StatFs( sdPath );

            long intSize = intstats.getAvailableBlocks() * intstats.getBlockSize();
            long intTotalSize = intstats.getBlockCount() * intstats.getBlockSize();
            long sdSize = sdstats.getAvailableBlocks() * sdstats.getBlockSize();
            long sdTotalSize = sdstats.getBlockCount() * sdstats.getBlockSize();

            // True only when both the free size and the total size differ between the external
            // storage directory and the EXTERNAL_STORAGE path, so that the two paths report
            // separate volumes; any exception gives false.
            if ( intSize != sdSize && intTotalSize != sdTotalSize ) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * SDカードの実体パスを取得する.
     * @return SDカードの実体パス
     */
    private static String getSdCardPath() {
        String tmpSdCardPath = null;
        try {
            if ( Build.DEVICE.equals( "SC-02B" ) || Build.DEVICE.equals( "SC-01C" ) ) {
                // System.getenv returns null when the variable is unset, and the callers then
                // treat the path as unknown.
                tmpSdCardPath = System.getenv("EXTERNAL_STORAGE");
            } else {
                File dir = Environment.getExternalStorageDirectory();
                tmpSdCardPath = dir.toString();
            }
        } catch (Exception e) {
        }

        return tmpSdCardPath;
    }

    /**
    * 空いている容量を取得する.
    * @return 空き容量サイズ
    */
    private static long getSdCardFreeSize() {
        // -1 when storage is not mounted or StatFs fails; otherwise available blocks times block
        // size.
        long tmpFreeSize = -1;
        if ( isSdCardMounted() ) {
            try {
               String tmpSdCardPath = getSdCardPath();
               StatFs fs = new StatFs( tmpSdCardPath );
               long block_size = fs.getBlockSize();
               long free_blocks = fs.getAvailableBlocks();
               tmpFreeSize =  free_blocks * block_size;
            } catch (Exception e) {
            }
        }

        return tmpFreeSize;
    }
}
