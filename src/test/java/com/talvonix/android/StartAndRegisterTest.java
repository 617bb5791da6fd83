package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAndRegisterTest extends SdkTestBase {

    @Test
    public void initRegistersTheInstallAfterTheReferrerWait() throws Exception {
        PAgent.init(app, "demo-key");
        assertEquals(AdApplication.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AppJobService.class.getName(), scheduler.getPendingJob(PAgent.JOB_ID).getService().getClassName());
        Thread.sleep(2000);
        assertTrue("no referrer: registration waits", server.received("/intf/a/1/new").isEmpty());

        await("registration", () -> Config.getInstance().apiKey != null);
        assertEquals(1, server.received("/intf/a/1/new").size());
        JSONObject sent = last("/intf/a/1/new");
        assertEquals("demo-key", sent.getJSONObject("app").getString("key"));
        assertEquals("com.talvonix.android", sent.getJSONObject("app").getString("packageName"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), sent.getJSONObject("user").getString("advertisingId"));
        assertEquals(Config.getInstance().getDeviceId(), sent.getJSONObject("user").getString("deviceId"));
        assertFalse(sent.getJSONObject("user").getString("deviceId").isEmpty());

        String userId = Config.getInstance().userId;
        assertFalse(userId.isEmpty());
        assertEquals("demo-key", Config.getInstance().apiKey);
        assertEquals(0, Config.getInstance().paid);
        assertEquals(-1, Config.getInstance().campaignId);
        assertEquals(userId, app.getSharedPreferences("IMH", 0).getString("uid", ""));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("PepperAgent.db").getPath(), null, 0);
             Cursor row = db.rawQuery("select user_id from AgentConfig", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(userId, row.getString(0));
        }
    }

    @Test
    public void backgroundEntryPointsRegisterOnlyWithAKeyAndNoSavedUser() throws Exception {
        Config config = Config.getInstance();
        config.appContext = app;
        config.advertisingId = "ad-1";
        AgentService.getInstance(app, 10).markReady();

        config.agentId = "demo-key";
        config.userId = "saved-user";
        AgentDatabase.getInstance().saveConfig(config);
        startEntryPoints();
        assertTrue(server.received("/intf/a/1/new").isEmpty());

        config.userId = "";
        AgentDatabase.getInstance().saveConfig(config);
        config.agentId = "";
        startEntryPoints();
        assertTrue(server.received("/intf/a/1/new").isEmpty());

        config.agentId = "demo-key";
        Robolectric.buildService(AdApplication.class).create().startCommand(0, 1);
        await("registration", () -> !server.received("/intf/a/1/new").isEmpty());
    }

    @Test
    public void postAnswersMinusOneAndAnEmptyObjectWhenTheServerIsDown() throws Exception {
        server.stop();
        JSONObject[] answer = new JSONObject[1];
        int[] status = new int[1];
        ApiClient.post(server.url() + "/intf/a/1/new", new JSONObject(), (code, result) -> {
            status[0] = code;
            answer[0] = result;
        });
        assertEquals(-1, status[0]);
        assertEquals(0, answer[0].length());
    }

    @Test
    public void registrationStoresTheAnsweredCustomFields() throws Exception {
        Config.getInstance().appContext = app;
        JSONObject answer = new JSONObject().put("success", true).put("userId", "u-1").put("advertisingId", "ad-1");
        new RegisterResponseHandler(new RegisterUserTask(app)).onResponse(0, answer.put("custom_two", "gold"));
        assertEquals("gold", Config.getInstance().customTwo);
        Config.getInstance().customTwo = "";
        AgentDatabase.getInstance().loadConfig(Config.getInstance());
        assertEquals("gold", Config.getInstance().customTwo);
    }

    @Test
    public void databaseCallsShareOneConnection() {
        Config.getInstance().appContext = app;
        AgentDatabase.getInstance().loadConfig(Config.getInstance());
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            AgentDatabase.getInstance().loadConfig(Config.getInstance());
        }
        assertTrue("database handles pile up", new File("/proc/self/fd").list().length - open < 20);
    }

    /** One after the other: each reloads the saved config, which clears userId while it reads. */
    private void startEntryPoints() throws InterruptedException {
        Robolectric.buildService(AdApplication.class).create().startCommand(0, 1);
        Thread.sleep(500);
        assertFalse("the job's work runs on its own threads", Robolectric.buildService(AppJobService.class).create().get().onStartJob(null));
        Thread.sleep(500);
    }
}
