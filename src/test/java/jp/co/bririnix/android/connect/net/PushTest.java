/*
 * Drives the push path end to end: a RECEIVE broadcast has to log a "Push" request to
 * StandInServer carrying the push id, the session, the device id and the app id, and it has to
 * start the activity named in the broadcast. A REGISTRATION intent hands its id to the Handler
 * registered with RegistrationHandler, and to nobody once that Handler is null. Work posted to the
 * main looper only runs when the tests idle it, so await and receiveRegistration both idle it.
 */
package jp.co.bririnix.android.connect.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.android.connect.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestRunner;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class PushTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The TelephonyManager shadow reports T1 as the device id, and it comes back in the logged
        // request as term_id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("T1");
    }

    /**
     * Polls up to 400 × 25 ms, about 10 s. It idles the main looper on every pass, so posted work
     * runs while the real sleep gives background threads time to send their request.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the parameters of the first "Push" request that StandInServer has received;
     * StandInServer is reset in setUp, so that request is the one made by this broadcast.
     */
    Map<String, String> notify(String pushId) throws Exception {
        // The category and package_name match the app's own package, and start_class names the
        // activity that notificationLogsAndStartsActivity expects to be started.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("package_name", app.getPackageName()).putExtra("start_class", "jp.co.bririnix.ToolAdvKit.ToolAdvkit")
                .putExtra("push_id", pushId).putExtra("appli_id", "moecurenet"));
        await(() -> StandInServer.received("Push").size() > 0);
        return StandInServer.received("Push").get(0).params;
    }

    /** The notification is logged to SurveyLogger Push and starts the named activity with push_id. */
    @Test
    public void notificationLogsAndStartsActivity() throws Exception {
        // reset clears any session left by another test; the cookie then gives S1, which is
        // expected as connect_session_id.
        SessionManager.reset();
        SessionManager.setCookie("connect_session_id=S1");
        Map<String, String> p = notify("P9");
        assertEquals("P9", p.get("push_id"));
        assertEquals("S1", p.get("connect_session_id"));
        assertEquals("T1", p.get("term_id"));
        assertEquals("moecurenet", p.get("connect_app_id"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("jp.co.bririnix.ToolAdvKit.ToolAdvkit", started.getComponent().getClassName());
        assertEquals("P9", started.getStringExtra("push_id"));
    }

    /** Without a session connect_session_id is left out. */
    @Test
    public void notificationWithoutSession() throws Exception {
        SessionManager.reset();
        assertFalse(notify("P8").containsKey("connect_session_id"));
    }

    /** Once the handler is taken away, a registration id is handed on to nobody (and nothing fails). */
    @Test
    public void registrationWithoutHandler() {
        List<Object> got = new ArrayList<>();
        // A Handler on the main looper that collects msg.obj, so what reaches it can be compared
        // once the looper has been idled.
        RegistrationHandler.getInstance().register(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.obj);
            }
        });
        receiveRegistration("R1");
        // Registering null takes the handler away; R2 must then go nowhere and must not throw.
        RegistrationHandler.getInstance().register(null);
        receiveRegistration("R2");
        assertEquals(List.of("R1"), got);
    }

    void receiveRegistration(String id) {
        // onReceive is called directly rather than through a broadcast, and the looper is idled so
        // that a message posted to the handler is delivered before the assertion.
        new C2DMRegisterReceiverBase().onReceive(app,
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
