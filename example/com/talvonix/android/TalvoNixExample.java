/*
 * Runs the SDK end to end inside Robolectric against a local BackendServer: it initialises, waits
 * for registration, logs one event while an activity runs and ends, flushes, and then prints what
 * the server recorded. Registration is detected through Config.apiKey, and the upload is detected
 * when the local event table empties. The order init, wait, event, flush, wait must therefore be
 * kept.
 */
package com.talvonix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.talvonix.backend.BackendServer;

import dalvik.system.CloseGuard;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's example: an app, played by Robolectric, that uses the SDK against the back-end
 * stand-in on this machine. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class TalvoNixExample {
    public static class MainActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        CloseGuard.setEnabled(false);
        BackendServer server = new BackendServer(0);
        // customHost makes ApiClient.getServerUrl return this server's URL instead of serverUrl,
        // so every SDK request comes here.
        Config.getInstance().customHost = server.url();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a7e21b04d68");

        PAgent.init(app, "demo-key");
        System.out.println("example: waiting for the install to register (the referrer wait is 10 s)");
        // Polls until Config.apiKey is set; ApiClient.handleResponse copies agentId into it when
        // the server answers with success.
        while (Config.getInstance().apiKey == null) {
            // Robolectric runs queued main-thread work only when the looper is idled, so without
            // this posted callbacks never run and the loop could spin forever.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // setup() takes the activity through create, start and resume, so the SDK sees a screen
        // open.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PAgent.onEvent("purchase", Collections.singletonMap("sku", "A1"));
        main.pause().stop().destroy();
        PAgent.flush();
        // flush hands the upload to AgentService. The stored events count as sent once
        // findAllEvent comes back empty, and this wait has no time limit.
        while (!AgentDatabase.getInstance().findAllEvent().isEmpty()) {
            Thread.sleep(100);
        }

        System.out.println("example: userId assigned by the back end: " + Config.getInstance().userId);
        // Prints every body the server got on the registration path and on the log path.
        for (String path : new String[]{"/intf/a/1/new", "/intf/a/1/log"}) {
            for (String body : server.received(path)) {
                System.out.println("example: the back end received on " + path + ": " + body);
            }
        }
        server.stop();
    }
}
