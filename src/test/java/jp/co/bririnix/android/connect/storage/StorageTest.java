/*
 * Round trips for the storage helpers: SaveData writes a file and a second SaveData reads it back,
 * PreferenceStore writes and reads a preference, SdCardStorage writes and reads a file under
 * external storage, and AesKeys turns Base64 into a key. SaveData needs a file name and a context
 * before save or load. The external storage part only runs after Robolectric is told that storage
 * is mounted and what its space figures are.
 */
package jp.co.bririnix.android.connect.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StorageTest {

    /** SaveData's CRC file, PreferenceStore, SdCardStorage, AesKeys. */
    @Test
    public void storesAndReadsBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Strings are written first and saved after; load on a new instance with the same name
        // must succeed before readString returns them in the order they were written.
        SaveData save = new SaveData();
        save.setFileName("test.bin");
        save.setContext(activity);
        save.writeString("name");
        assertTrue(save.save());
        SaveData load = new SaveData();
        load.setFileName("test.bin");
        load.setContext(activity);
        assertTrue(load.load());
        assertEquals("name", load.readString());

        PreferenceStore prefs = new PreferenceStore(activity);
        assertTrue(prefs.writePreference("connect_session_id=S1", "connect_cookie"));
        assertEquals("connect_session_id=S1", prefs.readPreference("connect_cookie"));

        // Marks external storage as mounted, and registers the directory's block figures with the
        // StatFs shadow, which returns them to any StatFs query on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        assertTrue(SdCardStorage.writeSdCardFile("connect_session_id=S2", "connect_cookie"));
        // The file is kept under Android/data/ConnectSDK below the external storage directory,
        // named by the key it was given.
        assertTrue(new File(dir, "Android/data/ConnectSDK/connect_cookie").exists());
        assertEquals("connect_session_id=S2", SdCardStorage.readSdCardFile("connect_cookie"));

        byte[] raw = new byte[16];
        raw[0] = 7;
        // The 16 raw bytes, passed through Base64 and keyFromBase64, come back unchanged from
        // getEncoded.
        assertArrayEquals(raw, AesKeys.keyFromBase64(Base64.encodeToString(raw, Base64.NO_WRAP)).getEncoded());
    }

    /** Bad Base64 is refused for the AES key made from it. */
    @Test
    public void badInputIsRejected() {
        // A single character and a string with '=' in the middle are both invalid Base64, and each
        // has to throw IllegalArgumentException.
        for (String bad : new String[] { "a", "ab=c" }) {
            try {
                AesKeys.keyFromBase64(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
