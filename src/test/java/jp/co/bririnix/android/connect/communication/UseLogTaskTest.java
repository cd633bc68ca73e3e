/*
 * Checks BrowserActivity's use log. When a page with a session finishes while the static
 * useLogSent is false, it posts to AddApp, and on a "true" reply it writes useAppli.bin in the
 * app's files. A later finish finds a valid file and posts nothing, while a corrupted file counts
 * as absent and lets the post happen again. pageFinished resets the flag, triggers one finish and
 * reports how many AddApp requests followed.
 */
package jp.co.bririnix.android.connect.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.moecurenet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.AppTestRunner;
import standin.MarketStandIn;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class UseLogTaskTest {

    static final String TOP = "http://portal.example/index.php?branchId=Top";

    BrowserActivity activity;
    WebView web;
    File saved;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        MarketStandIn.install(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("connecAtoBtUrl", TOP);
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        web = (WebView) activity.findViewById(R.id.webview);
        // The session cookie is set after launch so that onPageFinished finds S1.
        CookieManager.getInstance().setCookie(TOP, "connect_session_id=S1");
        saved = activity.getFileStreamPath("useAppli.bin");
        // Deleted so that each test starts with no saved use log.
        saved.delete();
    }

    /**
     * Unlike the other polling helpers this one does not assert. When nothing is posted it simply
     * runs out its tries, about 10 s at 400, and the caller sees 0.
     */
    static void await(BooleanSupplier done, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** A page with a session finishes while the use log is not yet sent; returns AddApp requests. */
    int pageFinished() throws InterruptedException {
        // useLogSent is static. Resetting it before each call leaves only the saved file to decide
        // whether a post happens.
        ReflectionHelpers.setStaticField(BrowserActivity.class, "useLogSent", false);
        int before = StandInServer.received("AddApp").size();
        long stamp = saved.lastModified();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, TOP);
        // The wait covers both a new request and a changed file time. The time check needs a
        // rewrite, because lastModified of a missing file is 0.
        await(() -> StandInServer.received("AddApp").size() > before && saved.lastModified() != stamp, 400);
        return StandInServer.received("AddApp").size() - before;
    }

    /** The first page with a session posts to AddApp; the "true" reply saves useAppli.bin. */
    @Test
    public void useLogPostedAndSaved() throws Exception {
        assertEquals(1, pageFinished());
        StandInServer.Request r = StandInServer.received("AddApp").get(0);
        assertEquals("S1", r.params.get("connect_session_id"));
        assertEquals("moecurenet", r.params.get("connect_app_id"));
        assertTrue(saved.exists());
    }

    /** A saved useAppli.bin stops a second sending; one whose CRC does not match counts as none. */
    @Test
    public void savedFileStopsResending() throws Exception {
        assertEquals(1, pageFinished());
        assertEquals(0, pageFinished());
        // Flips the lowest bit of the last byte, so the CRC check fails and the next finish posts
        // again.
        try (RandomAccessFile f = new RandomAccessFile(saved, "rw")) {
            f.seek(f.length() - 1);
            int last = f.read();
            f.seek(f.length() - 1);
            f.write(last ^ 1);
        }
        assertEquals(1, pageFinished());
    }
}
