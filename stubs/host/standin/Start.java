/*
 * Host part, not the app: the start command. It launches one activity of the manifest in
 * Robolectric (start.activity, by default the launcher ToolAdvkit) with the launch extras of
 * start.extras ("key=value;key=value") and the Google accounts of start.accounts
 * ("name=cpToken,name"), with StandInServer up and the proxy properties pointing at
 * it and the market stand-in bound. It runs the main looper start.seconds (3), then prints the texts
 * on screen, the intents the app started and the requests the stand-in server received, and writes
 * a PNG of the window to target/start.png. Run: mvn -q test -Dtest=Start [-Dstart.activity=...]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Application application = RuntimeEnvironment.getApplication();
        MarketStandIn.install(application);
        // The device: mounted external storage with room on it, and a device id.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("T1");

        AccountManager accounts = AccountManager.get(application);
        for (String entry : System.getProperty("start.accounts", "").split(",")) {
            String[] nameToken = entry.split("=", 2);
            if (!entry.isEmpty()) {
                Account account = new Account(nameToken[0], "com.google");
                accounts.addAccountExplicitly(account, null, null);
                if (nameToken.length == 2) {
                    accounts.setAuthToken(account, "cp", nameToken[1]);
                }
            }
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(application, System.getProperty("start.activity", "jp.co.bririnix.ToolAdvKit.ToolAdvkit"));
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        List<HostSurface> surfaces = new ArrayList<>();
        createSurfaces(activity.getWindow().getDecorView(), surfaces);

        long seconds = Long.parseLong(System.getProperty("start.seconds", "3"));
        for (long i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        if (activity.isFinishing() && shadowOf(activity).getResultIntent() != null) {
            System.out.println("== result " + shadowOf(activity).getResultCode() + " " + shadowOf(activity).getResultIntent().getExtras());
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("== started intents");
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("activity " + started + " " + started.getExtras());
        }
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            System.out.println("service " + started + " " + started.getExtras());
        }
        System.out.println("== stand-in server received");
        for (StandInServer.Request r : StandInServer.all()) {
            System.out.println(r.method + " " + r.uri + " " + r.params);
        }

        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas window = new Canvas(bitmap);
        root.draw(window);
        int[] at = new int[2];
        for (HostSurface surface : surfaces) {
            surface.view.getLocationInWindow(at);
            window.drawBitmap(surface.bitmap, at[0], at[1], null);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to target/start.png (" + width + "x" + height + ")");
    }

    /** Android gives a SurfaceView a surface once it is laid out; Robolectric does not, so the host does. */
    private static void createSurfaces(View view, List<HostSurface> surfaces) {
        if (view instanceof SurfaceView) {
            HostSurface surface = new HostSurface((SurfaceView) view);
            surfaces.add(surface);
            // Only surfaceCreated is called; Android follows it with surfaceChanged giving format,
            // width and height, which callbacks here never get.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(surface);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i), surfaces);
            }
        }
    }

    /** The display's surface of one SurfaceView: a bitmap of the view's size, drawn into the PNG. */
    private static final class HostSurface implements SurfaceHolder {
        final SurfaceView view;
        final Bitmap bitmap;

        HostSurface(SurfaceView view) {
            this.view = view;
            // Android sizes a surface from layout and resizes it when layout changes; this bitmap
            // keeps the view's size at creation, at least 1x1, for a view still at 0x0.
            this.bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            // Unlike Android, nothing is locked: every call gives a new Canvas on the same bitmap.
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rect is ignored, so drawing is not clipped to it as Android's
            // lockCanvas(Rect) would clip it.
            return lockCanvas();
        }

        /**
         * Drawing already sits in the bitmap, so posting does nothing; Android would hand the
         * buffer to the display here, and this bitmap shows only when Start draws it into the PNG.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            // Surface and callbacks come from the SurfaceView's own holder; a callback added after
            // createSurfaces never gets surfaceCreated with this bitmap.
            return view.getHolder().getSurface();
        }

        @Override
        public void addCallback(Callback callback) {
            view.getHolder().addCallback(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            view.getHolder().removeCallback(callback);
        }

        @Override
        public boolean isCreating() {
            // Android reports true while surfaceCreated and surfaceChanged run; this never does.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * Type, fixed size, size from layout, format and keep-screen-on are all ignored here, so
         * the bitmap stays ARGB_8888 at its first size.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
