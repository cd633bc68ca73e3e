/*
 * Robolectric tests for the ToolAdvkit activity covering layout and startup, browser launching
 * from the canvas, key flags, the text-input panel and its character filter, and pause and resume.
 * launch and request are shared with DownloadThreadTest. request drives the download thread
 * through the activity's pending fields and the downloadRequest flag, which the thread clears once
 * it has taken the job.
 */
package jp.co.bririnix.ToolAdvKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.concurrent.TimeUnit;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ServerUrls;
import jp.co.bririnix.moecurenet.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import standin.AppTestRunner;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class ToolAdvkitTest {

    static ToolAdvkit launch() {
        // setup runs create, start and resume. Idling the main looper then runs whatever those
        // steps posted, so the views are ready.
        ToolAdvkit a = Robolectric.buildActivity(ToolAdvkit.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Sets the request fields, raises downloadRequest and waits for DownloadThread to take it. */
    static void request(ToolAdvkit a, int kind, int index, String url, boolean post, String text) throws Exception {
        // Setting 99 first lets the asserts see that the thread wrote a fresh result rather than a
        // leftover one.
        a.downloadResult = 99;
        a.pendingKind = kind;
        a.pendingIndex = index;
        a.pendingUrl = url;
        a.pendingUsePost = post;
        a.pendingPostBody = text;
        // The flag is raised last so every pending field is already in place when the thread sees
        // it.
        a.downloadRequest = 1;
        // Waits up to 300 polls of 20 ms, about 6 seconds. The assert then fails the test if the
        // thread never took the job.
        for (int i = 0; i < 300 && a.downloadRequest != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, a.downloadRequest);
    }

    @Test
    public void launcherStartsWithLayoutAndDownloadThreadRunning() throws Exception {
        ToolAdvkit a = launch();
        LinearLayout root = (LinearLayout) a.captionView.getParent();
        // This is the expected child order of the root layout. The first four input widgets start
        // hidden and only the canvas is shown.
        View[] order = {a.captionView, a.inputField, a.decideButton, a.initButton, a.canvasView};
        for (int i = 0; i < order.length; i++) {
            assertSame(order[i], root.getChildAt(i));
            assertEquals(i < 4 ? View.GONE : View.VISIBLE, order[i].getVisibility());
        }

        StandInServer.start();
        StandInServer.serve("/res/t.txt", "hello".getBytes());
        // Kind 6 with post true sends the text as a POST body and stores the response in
        // stringValues[index]. The server-side check confirms the form parameter a=1.
        request(a, 6, 0, "http://game.example/res/t.txt", true, "a=1");
        assertEquals(0, a.downloadResult);
        assertEquals("hello", a.canvasView.stringValues[0]);
        StandInServer.Request r = StandInServer.received("/res/t.txt").get(0);
        assertEquals("POST", r.method);
        assertEquals("1", r.params.get("a"));
    }

    @Test
    public void canvasOpensStartPageThenMyPageOnTouchOnceBrowserIsBack() {
        ToolAdvkit a = launch();
        CanvasView c = a.canvasView;
        // The host makes the surface; Robolectric does not.
        c.surfaceCreated(c.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        // Creating the surface starts BrowserActivity for result, with the start-page URL for the
        // current server index.
        Intent start = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(StartupUrls.startUrls[ServerUrls.serverIndex], start.getStringExtra("connecAtoBtUrl"));

        // A touch while the browser is still open starts nothing.
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Returning a result marks the browser closed. After that, one touch opens the my-page URL
        // exactly once.
        shadowOf(a).receiveResult(start, Activity.RESULT_OK, new Intent());
        assertTrue(ToolAdvkit.isBrowserClosed());
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent myPage = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(StartupUrls.myPageUrls[ServerUrls.serverIndex], myPage.getStringExtra("connecAtoBtUrl"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void keysSetFlagsOnDownAndClearOnUpAndBackIsSwallowed() {
        ToolAdvkit a = launch();
        // Down events set the matching CanvasView flags and up events clear them. Back is
        // consumed, returning true, without finishing the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(a.canvasView.key7 && a.canvasView.keyLeft);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(a.canvasView.key7 || a.canvasView.keyLeft);
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void showInputThenInitAndDecide() {
        ToolAdvkit a = launch();
        a.canvasView.inputMaxLength = 4;
        a.canvasView.inputText = "ab";
        a.canvasView.defaultText = "init";
        a.showInput();
        shadowOf(Looper.getMainLooper()).idle();
        // The caption wraps inputMaxLength between two string resources. The field is then capped
        // at that length, so "abcdef" becomes "abcd".
        assertEquals(a.getString(R.string.caption_inputnum_a) + 4 + a.getString(R.string.caption_inputnum_b),
                a.captionView.getText().toString());
        assertEquals("Enter up to 4 characters", a.captionView.getText().toString());
        assertEquals("ab", a.inputField.getText().toString());
        assertEquals(View.VISIBLE, a.decideButton.getVisibility());
        assertEquals(View.GONE, a.canvasView.getVisibility());
        a.inputField.setText("abcdef");
        assertEquals("abcd", a.inputField.getText().toString());

        // The init button restores defaultText and shows the soft keyboard. Decide hides the
        // keyboard and sets inputState to 2.
        a.initButton.performClick();
        assertEquals("init", a.inputField.getText().toString());
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        a.decideButton.performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(2, a.inputState);
    }

    @Test
    public void inputCharFilterKeepsWhatInputModeAllows() {
        ToolAdvkit a = launch();
        a.inputField.setText("aB1-");
        assertEquals("aB1-", a.inputField.getText().toString());
        // A newline makes the filter reject the whole text, leaving it empty. Mode 0 keeps
        // letters, digits and '-', mode 1 keeps letters only, and mode 2 keeps digits only.
        a.inputField.setText("a\n1");
        assertEquals("", a.inputField.getText().toString());
        a.canvasView.inputMode = 1;
        a.inputField.setText("aB1-");
        assertEquals("aB", a.inputField.getText().toString());
        a.canvasView.inputMode = 2;
        a.inputField.setText("aB1-");
        assertEquals("1", a.inputField.getText().toString());
    }

    @Test
    public void pauseStopsSoundsAndResumeShowsInputAgainOnlyWhenItWasShown() throws Exception {
        ActivityController<ToolAdvkit> controller = Robolectric.buildActivity(ToolAdvkit.class).setup();
        ToolAdvkit a = controller.get();
        // Registers a 1000 ms media entry so the shadow player can prepare the "bgm" data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("bgm"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer bgm = new MediaPlayer();
        bgm.setDataSource("bgm");
        bgm.prepare();
        bgm.start();
        // Putting the player in slot 0 lets the activity's pause handling find and stop it.
        a.canvasView.players[0] = bgm;
        a.showInput();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing stops the playing player, sets paused and hides the input field.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.paused);
        assertFalse(bgm.isPlaying());
        assertEquals(View.GONE, a.inputField.getVisibility());
        // Resume shows input again only because it was showing before the pause. After decide
        // closes it, a full pause and resume cycle leaves it hidden.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.inputField.getVisibility());

        a.decideButton.performClick();
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.inputField.getVisibility());
    }
}
