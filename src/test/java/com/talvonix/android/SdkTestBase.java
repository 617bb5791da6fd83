package com.talvonix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.talvonix.backend.BackendServer;

import dalvik.system.CloseGuard;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts as a fresh process would: no SDK singletons, a device with an ANDROID_ID, and
 * the back-end stand-in on this machine as Config.customHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String PLAY_REFERRER = "installreferrer.referrer";
    Application app;
    BackendServer server;

    @Before
    public void startFresh() throws Exception {
        CloseGuard.setEnabled(false);
        Object service = field(AgentService.class, "instance").get(null);
        if (service != null) {
            ((Looper) field(AgentService.class, "looper").get(service)).quit();
        }
        for (Class<?> type : new Class<?>[]{Config.class, AgentService.class, AgentDatabase.class, InstallReceiver2.class}) {
            field(type, "instance").set(null, null);
        }
        AgentService.sessionTracker = null;
        FIIDService.tokenSent = false;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a7e21b04d68");
        server = new BackendServer(0);
        Config.getInstance().customHost = server.url();
    }

    @After
    public void stopServer() throws InterruptedException {
        Thread.sleep(500); // lets requests this test started finish, so none reaches the next test's Config
        server.stop();
        System.clearProperty(PLAY_REFERRER);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** PAgent.init with a Play referrer, so registration needs no referrer wait. */
    void initRegistered(String referrer) throws Exception {
        System.setProperty(PLAY_REFERRER, referrer);
        PAgent.init(app, "demo-key");
        await("registration", () -> Config.getInstance().userId != null && Config.getInstance().apiKey != null);
    }

    /** Waits for a background job, running the main looper meanwhile. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    JSONObject last(String path) throws Exception {
        List<String> bodies = server.received(path);
        return new JSONObject(bodies.get(bodies.size() - 1));
    }
}
