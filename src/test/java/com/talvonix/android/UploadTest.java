package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UploadTest extends SdkTestBase {

    static boolean nothingStored() {
        AgentDatabase db = AgentDatabase.getInstance();
        return db.findAllEvent().isEmpty() && db.findAllWindow().isEmpty() && db.findAllSession().isEmpty() && db.findAllFlow().isEmpty();
    }

    @Test
    public void flushUploadsWhatWasRecordedAndDeletesIt() throws Exception {
        initRegistered("utm_source=news&utm_campaign=spring");
        ScreensAndEventsTest.backAndQuit(ScreensAndEventsTest.openMainThenDetail());
        PAgent.onEvent("purchase", Collections.singletonMap("sku", "A1"));
        PAgent.onEvent("share", Collections.singletonMap("to", "mail"));
        PAgent.flush();

        await("upload and delete", UploadTest::nothingStored);
        JSONObject all = new JSONObject();
        for (String body : server.received("/intf/a/1/log")) {
            JSONObject sent = new JSONObject(body);
            assertEquals(Config.getInstance().userId, sent.getJSONObject("user").getString("id"));
            assertEquals("news", sent.getJSONObject("attribution").getString("publisher"));
            assertEquals("spring", sent.getJSONObject("attribution").getString("name"));
            for (String list : new String[]{"sessions", "windows", "flows", "events"}) {
                JSONArray items = sent.getJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    all.append(list, items.get(i));
                }
            }
        }
        assertEquals(1, all.getJSONArray("sessions").length());
        assertEquals(3, all.getJSONArray("windows").length());
        assertEquals("MainActivity$DetailActivity", all.getJSONArray("flows").getJSONObject(1).getString("flow"));
        JSONArray events = all.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("mail", events.getJSONObject(1).getJSONArray("params").getJSONObject(0).getString("to"));
    }

    @Test
    public void refusedUploadKeepsTheRecords() throws Exception {
        initRegistered("utm_source=news");
        Config.getInstance().userId = "unknown-user";
        PAgent.onEvent("purchase", null);
        PAgent.flush();

        await("refused upload", () -> !server.received("/intf/a/1/log").isEmpty());
        Thread.sleep(500);
        assertEquals(1, AgentDatabase.getInstance().findAllEvent().size());
    }

    @Test
    public void flushBeforeRegistrationAsksForRegistration() throws Exception {
        Config.getInstance().appContext = app;
        Config.getInstance().agentId = "demo-key";
        Config.getInstance().advertisingId = "ad-1";
        AgentService.getInstance(app, 10).markReady();
        PAgent.onEvent("purchase", null);
        PAgent.flush();

        await("registration", () -> !server.received("/intf/a/1/new").isEmpty());
        assertTrue(server.received("/intf/a/1/log").isEmpty());
    }
}
