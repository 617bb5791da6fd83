package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class TokenIdAndLogTest extends SdkTestBase {

    @Test
    public void tokenFromBeforeRegistrationIsSentAfterIt() throws Exception {
        System.setProperty(PLAY_REFERRER, "utm_source=news");
        PAgent.init(app, "demo-key");
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1");
        Robolectric.buildService(FIIDService.class, newToken).create().startCommand(0, 1);
        assertTrue(Config.getInstance().uninstallFlag);

        await("token upload", () -> Config.getInstance().fcmTokenSent);
        JSONObject sent = last("/intf/a/1/fcmtoken");
        assertEquals("fcm-token-1", sent.getString("token"));
        assertEquals(Config.getInstance().userId, sent.getString("user"));
        assertEquals("demo-key", sent.getString("appkey"));
        Config.getInstance().fcmTokenSent = false;
        AgentDatabase.getInstance().loadConfig(Config.getInstance());
        assertTrue(Config.getInstance().fcmTokenSent);
    }

    @Test
    public void tokenRetriesStopOnceTheTokenIsSent() throws Exception {
        initRegistered("utm_source=news");
        FIIDService.tokenWaitSeconds = 1;
        FIIDService.retrySeconds = 1;
        for (TimerTask retry : new TimerTask[]{new TokenRetryTask(), new RegistrationRetryTask(null)}) {
            Config.getInstance().fcmTokenSent = FIIDService.tokenSent = false;
            Thread loop = new Thread(retry);
            loop.start();
            loop.join(15000);
            assertFalse("still resending", loop.isAlive());
        }
        assertEquals(2, server.received("/intf/a/1/fcmtoken").size());
    }

    private void launchAndQuit() throws Exception {
        Config.getInstance().newAdvertisingId = "";
        ActivityController<ScreensAndEventsTest.MainActivity> main = Robolectric.buildActivity(ScreensAndEventsTest.MainActivity.class).setup();
        await("launch check", () -> Config.getInstance().newAdvertisingId.equals(Config.getInstance().advertisingId));
        main.pause().stop().destroy();
    }

    @Test
    public void changedAdvertisingIdIsSentOnceAtLaunch() throws Exception {
        initRegistered("utm_source=news");
        launchAndQuit();
        assertTrue(server.received("/intf/a/1/updategaid").isEmpty());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6a7b");
        String changed = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        launchAndQuit();
        launchAndQuit();
        await("upload", () -> !server.received("/intf/a/1/updategaid").isEmpty());
        Thread.sleep(500);
        assertEquals(1, server.received("/intf/a/1/updategaid").size());
        assertEquals(changed, last("/intf/a/1/updategaid").getString("advertisingId"));
        Config.getInstance().advertisingId = "";
        AgentDatabase.getInstance().loadConfig(Config.getInstance());
        assertEquals(changed, Config.getInstance().advertisingId);
    }

    @Test
    public void logFileTakesOneLinePerCallWhenWritingIsOn() throws Exception {
        Logger.setContext(app);
        ShadowLog.setLoggable("TalvoNixLogLevel", 0);
        File file = new File(app.getExternalFilesDir(null), "TalvoNixLogs.txt");
        Logger.debug("Test", "not written");
        assertFalse(file.exists());

        ShadowLog.setLoggable("TalvoNixLogWrite", Log.VERBOSE);
        Logger.debug("Test", "hello");
        Logger.e("Test", "failed = ", new IllegalStateException("boom"));
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        String[] fields = lines.get(1).split("\t");
        assertEquals("Error", fields[1]);
        assertEquals("TalvoNix - Test", fields[2]);
        assertEquals("failed = java.lang.IllegalStateException: boom", fields[3]);
    }
}
