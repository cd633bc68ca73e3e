/*
 * Reads and writes one string, stored under the preference key "key", in SharedPreferences files.
 * Reads look through the preference files of each package named in the app_package_name_list
 * resource, while writes go to this app's own file. The constructor must run first, because it
 * fills the package list used by readPreference. On the device model named in the checks, reading
 * returns null and writing returns false.
 */
package jp.co.bririnix.android.connect.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import jp.co.bririnix.moecurenet.R;

public final class PreferenceStore {
    private Activity mActivity = null;

    /**
     * Static, so each new PreferenceStore replaces the list for every instance. It is null when
     * the resource cannot be read, and readPreference then returns null.
     */
    private static String mPackageNameList[] = null;

    /**
     * コンストラクタ.
     * @param aActivity 利用するアクティビティ
     */
    public PreferenceStore( Activity aActivity ) {
        mActivity = aActivity;

        try {
            mPackageNameList = mActivity.getString(R.string.app_package_name_list).split(",");
        } catch (Exception error) {
            mPackageNameList = null;
        }
    }


    /**
     * Preferences領域からデータを読み込む.
     *
     * @param aPackageNameAndPath パッケージ名とパス
     * @return 読みこまれた文字列
     */
    public final String readPreference( String aPackageNameAndPath ) {
        String tmpReadStr = null;
        try {
            if ( Build.DEVICE.equals( "SC-02B" ) ) {
                return null;
            }

            if ( mPackageNameList == null ) {
                return null;
            }

            // The first package whose file holds a value wins. Any exception, such as one for a
            // package that is not installed, ends the whole search and returns what was found so
            // far.
            for ( int i = 0; i < mPackageNameList.length; i++) {
                SharedPreferences tmpSharedPreferences = mActivity.createPackageContext( mPackageNameList[i], Context.MODE_PRIVATE ).
                                                                                                getSharedPreferences( aPackageNameAndPath, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE );
                tmpReadStr = tmpSharedPreferences.getString("key", null);
                if ( tmpReadStr != null ) {
                    break;
                }
            }
        } catch (Exception e) {
        }

        return tmpReadStr;
    }


    /**
     * Preferences領域へデータを書き込む.
     *
     * @param aStr 書き込む文字列
     * @param aPackageNameAndPath パッケージ名とパス
     * @return 書き込みに成功したらtrue、それ以外はfalse
     */
    public final boolean writePreference( String aStr, String aPackageNameAndPath ) {
        try {
            if ( Build.DEVICE.equals( "SC-02B" ) ) {
                return false;
            }

            SharedPreferences tmpPref = mActivity.getSharedPreferences( aPackageNameAndPath, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
            SharedPreferences.Editor editor = tmpPref.edit();
            editor.putString( "key", aStr );
            editor.commit();
        } catch (Exception e) {

            return false;
        }

        return true;
    }
}
