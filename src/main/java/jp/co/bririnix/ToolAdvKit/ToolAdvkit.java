/*
 * Activity that stacks a caption, a single-line text field, two buttons and a CanvasView in one
 * vertical layout, then turns digit and D-pad key presses into boolean flags on that canvas. The
 * input area's wanted state lives in inputState: showInput and the decide button set it, and
 * suspendInput and onResume read it, so a visible input area is hidden on pause and shown again on
 * resume. A static reference to the last constructed instance lets static callers open a browser,
 * with a flag that stays set until the next activity result arrives. onCreate must run first,
 * because the show, click and key paths use the views it builds.
 */
package jp.co.bririnix.ToolAdvKit;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.moecurenet.R;

public class ToolAdvkit extends AppliActivity implements View.OnClickListener {
    /**
     * inputState holds one of these three values. It starts at 0, which equals modeNone, until
     * showInput or the decide button changes it.
     */
    private int modeNone = 0;
    private int modeShow = 1;
    private int modeHide = 2;
    private int savedModeNone = 0;
    private int savedModeShow = 1;
    private int savedModeHide = 2;
    /**
     * Built during construction, so it posts to the looper of the thread that creates the
     * activity; the show and hide runnables run there later, not inline.
     */
    private Handler uiHandler = new Handler();
    private LinearLayout rootLayout;
    public TextView captionView;
    public EditText inputField;
    public Button decideButton;
    public Button initButton;
    public CanvasView canvasView;
    public int downloadRequest = 0;
    public int downloadResult;
    public String pendingPostBody;
    public String pendingUrl;
    public int pendingIndex;
    public boolean pendingUsePost;
    public boolean paused = false;
    public boolean active = true;
    public int pendingKind;
    public Uri launchUri = null;
    public int inputState;
    public InputFilter[] inputFilters;
    public KeyguardManager keyguardManager;
    public boolean keyguardLocked;
    public Vibrator vibrator;
    private DownloadThread downloadThread;

    /**
     * Each constructor call overwrites this, so static callers always reach the most recently
     * constructed activity.
     */
    private static ToolAdvkit instance = null;
    /**
     * Set by openBrowser and cleared by onActivityResult; isBrowserClosed reports its inverse.
     */
    private static boolean browserLaunched = false;

    public ToolAdvkit() {
        instance = this;
    }

    /**
     * Returns false and does nothing if no activity has been constructed yet. Otherwise it
     * delegates to the inherited startBrowser and returns true, which means only that the call
     * returned, not that a browser is showing.
     */
    public static boolean openBrowser(String url) {
        boolean result = false;
        if (instance == null) {
            result = false;
        } else {
            Log.d("startBrowser", "url=" + url);
            instance.startBrowser(url);
            browserLaunched = true;
            result = true;
        }
        return result;
    }

    /**
     * True at start and after any activity result. Example: openBrowser succeeds, so this gives
     * false until onActivityResult runs, then true.
     */
    public static boolean isBrowserClosed() {
        return !browserLaunched;
    }

    public static ToolAdvkit getInstance() {
        return instance;
    }

    // Stops the canvas and hides the input area when the activity leaves the foreground.
    private void suspendInput() {
        this.paused = true;
        this.active = false;
        // canvasView is assigned only in onCreate; the guard covers lifecycle calls that happen
        // before it exists.
        if (this.canvasView != null) {
            this.canvasView.pause();
            if (this.inputState == this.modeShow) {
                // hideInput leaves inputState at modeShow, so onResume sees it and shows the input
                // area again.
                hideInput();
            }
        }
    }

    /**
     * The state is set before posting so that a later onResume restores the shown area. The
     * keyboard request targets canvasView right away, while the runnable runs afterwards on the
     * handler's looper.
     */
    public final void showInput() {
        this.inputState = this.modeShow;
        this.uiHandler.post(new ShowInputRunnable(this));
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.canvasView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only posts the runnable; it changes neither inputState nor the soft keyboard.
     */
    public final void hideInput() {
        this.uiHandler.post(new HideInputRunnable(this));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A down event sets the matching canvas flag and its up event clears it, so the flag stays
        // true while the key is held. For example, pressing 5 sets key5 until 5 is released. These
        // keys are consumed even when canvasView is null, and all other keys and actions fall
        // through to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                    if (this.canvasView != null) {
                        this.canvasView.key0 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_1:
                    if (this.canvasView != null) {
                        this.canvasView.key1 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_2:
                    if (this.canvasView != null) {
                        this.canvasView.key2 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_3:
                    if (this.canvasView != null) {
                        this.canvasView.key3 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_4:
                    if (this.canvasView != null) {
                        this.canvasView.key4 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_5:
                    if (this.canvasView != null) {
                        this.canvasView.key5 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_6:
                    if (this.canvasView != null) {
                        this.canvasView.key6 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_7:
                    if (this.canvasView != null) {
                        this.canvasView.key7 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_8:
                    if (this.canvasView != null) {
                        this.canvasView.key8 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_9:
                    if (this.canvasView != null) {
                        this.canvasView.key9 = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (this.canvasView != null) {
                        this.canvasView.keyLeft = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (this.canvasView != null) {
                        this.canvasView.keyRight = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (this.canvasView != null) {
                        this.canvasView.keyUp = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (this.canvasView != null) {
                        this.canvasView.keyDown = true;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (this.canvasView != null) {
                        this.canvasView.keyCenter = true;
                    }
                    return true;
                // Only the down event for back is swallowed; the matching up event reaches super.
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                    if (this.canvasView != null) {
                        this.canvasView.key0 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_1:
                    if (this.canvasView != null) {
                        this.canvasView.key1 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_2:
                    if (this.canvasView != null) {
                        this.canvasView.key2 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_3:
                    if (this.canvasView != null) {
                        this.canvasView.key3 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_4:
                    if (this.canvasView != null) {
                        this.canvasView.key4 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_5:
                    if (this.canvasView != null) {
                        this.canvasView.key5 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_6:
                    if (this.canvasView != null) {
                        this.canvasView.key6 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_7:
                    if (this.canvasView != null) {
                        this.canvasView.key7 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_8:
                    if (this.canvasView != null) {
                        this.canvasView.key8 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_9:
                    if (this.canvasView != null) {
                        this.canvasView.key9 = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (this.canvasView != null) {
                        this.canvasView.keyLeft = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (this.canvasView != null) {
                        this.canvasView.keyRight = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (this.canvasView != null) {
                        this.canvasView.keyUp = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (this.canvasView != null) {
                        this.canvasView.keyDown = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (this.canvasView != null) {
                        this.canvasView.keyCenter = false;
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every request code and result code, so any returning activity counts as the
        // browser having closed.
        browserLaunched = false;
    }

    @Override
    public void onClick(View v) {
        // The decide button records modeHide, so the next onResume hides the input area, and it
        // closes the keyboard using the button's own window token. Any other registered view, here
        // only initButton, resets the field to canvasView.defaultText.
        if (v == this.decideButton) {
            this.inputState = this.modeHide;
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else {
            this.inputField.setText(this.canvasView.defaultText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView further down, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        this.keyguardLocked = false;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // launchUri is taken only from VIEW intents; any other launch leaves it null.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            this.launchUri = this.getIntent().getData();
        } else {
            this.launchUri = null;
        }
        // Created before the layout, because the canvas must exist when it is added as the last
        // child.
        this.canvasView = new CanvasView(this);
        this.downloadThread = new DownloadThread(this);
        this.rootLayout = new LinearLayout(this);
        this.rootLayout.setBackgroundColor(Color.WHITE);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(this.rootLayout);
        this.captionView = new TextView(this);
        this.captionView.setText("");
        this.captionView.setTextColor(Color.BLACK);
        this.rootLayout.addView(this.captionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.inputField = new EditText(this);
        this.inputField.setText("", TextView.BufferType.NORMAL);
        this.inputField.setMaxLines(1);
        this.inputField.setFocusable(true);
        this.inputField.setSelectAllOnFocus(true);
        // Filters run in array order, so text is cut to 255 characters before InputCharFilter sees
        // it.
        this.inputFilters = new InputFilter[2];
        this.inputFilters[0] = new InputFilter.LengthFilter(255);
        this.inputFilters[1] = new InputCharFilter(this);
        this.inputField.setFilters(this.inputFilters);
        this.rootLayout.addView(this.inputField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.decideButton = new Button(this);
        this.decideButton.setText(getString(R.string.caption_decide));
        this.decideButton.setOnClickListener(this);
        this.rootLayout.addView(this.decideButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.initButton = new Button(this);
        this.initButton.setText(getString(R.string.caption_init));
        this.initButton.setOnClickListener(this);
        this.rootLayout.addView(this.initButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.rootLayout.addView(this.canvasView);
        // Posted, so it takes effect after onCreate returns; inputState is still modeNone here.
        hideInput();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onDestroy() {
        // The lifecycle runs pause, stop and destroy in turn, so suspendInput can run up to three
        // times in a row, and canvasView.pause must tolerate repeated calls.
        super.onDestroy();
        suspendInput();
    }

    @Override
    public void onPause() {
        super.onPause();
        suspendInput();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only paused is cleared here.
        this.paused = false;
        if (this.canvasView != null) {
            // modeShow calls showInput again, which re-posts the runnable and requests the
            // keyboard; modeNone and modeHide both lead to hideInput.
            if (this.inputState == this.modeShow) {
                showInput();
            } else {
                hideInput();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        suspendInput();
    }
}
