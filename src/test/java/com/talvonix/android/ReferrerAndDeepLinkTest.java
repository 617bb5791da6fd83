/*
 * Tests how install referrers and deep links are handled. A referrer from the install broadcast or
 * from the Play referrer path must end up in Config, in the registration body and in the "IMH"
 * preferences, and a malformed one must be logged. A deep link must start the right activity and
 * record a re-engagement event. Each test gets fresh singletons and a local server from
 * SdkTestBase. The shared REFERRER string carries both campaign fields and a deep link target, so
 * one value exercises both.
 */
package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

public class ReferrerAndDeepLinkTest extends SdkTestBase {
    static final String REFERRER = "utm_source=news&utm_campaign=spring&pkgName=com.example&className=com.example.Detail&dataUrl=app%3A%2F%2Fx&c=77&p=9";

    private void assertDeepLinkSaved() {
        // These keys are what referrer handling must leave in the preferences file; a later deep
        // link is expected to clear pkgname.
        SharedPreferences prefs = app.getSharedPreferences("IMH", 0);
        assertEquals("com.example", prefs.getString("pkgname", ""));
        assertEquals("com.example.Detail", prefs.getString("classname", ""));
        assertEquals("app://x", prefs.getString("dataurl", ""));
        assertEquals("77", prefs.getString("c", ""));
        assertEquals("9", prefs.getString("p", ""));
        assertEquals("news", prefs.getString("source", ""));
    }

    @Test
    public void broadcastReferrerIsSavedAndRegistered() throws Exception {
        PAgent.init(app, "demo-key");
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        // The whole referrer is URL-encoded once more, and the assertions below expect
        // Config.referrer to be decoded back to exactly REFERRER.
        app.sendBroadcast(broadcast.putExtra("referrer", URLEncoder.encode(REFERRER, "UTF-8")));

        await("registration", () -> Config.getInstance().apiKey != null);
        assertEquals(REFERRER, Config.getInstance().referrer);
        assertEquals("news", last("/intf/a/1/new").getJSONObject("referrer").getString("utm_source"));
        // publisher must take the utm_source value.
        assertEquals("news", Config.getInstance().publisher);
        // The userId assigned at registration must also be saved under "uid".
        assertEquals(Config.getInstance().userId, app.getSharedPreferences("IMH", 0).getString("uid", ""));
        assertDeepLinkSaved();
    }

    @Test
    public void playReferrerIsSavedWithItsTimes() throws Exception {
        // The property is cleared in finally so a failing init cannot leak it into later tests.
        // The click time set here must reach both Config and the g_clicktime field that is sent.
        System.setProperty("installreferrer.clickSeconds", "1700000000");
        try {
            initRegistered(REFERRER);
        } finally {
            System.clearProperty("installreferrer.clickSeconds");
        }
        assertEquals(URLDecoder.decode(REFERRER, "UTF-8"), Config.getInstance().referrer);
        assertEquals(1700000000L, Config.getInstance().referrerClickTime);
        JSONObject sent = last("/intf/a/1/new").getJSONObject("referrer");
        assertEquals(1700000000L, sent.getLong("g_clicktime"));
        assertEquals("spring", sent.getString("utm_campaign"));
        // name must take utm_campaign, as publisher takes utm_source.
        assertEquals("spring", Config.getInstance().name);
        assertDeepLinkSaved();
    }

    @Test
    public void malformedPlayReferrerIsLogged() throws Exception {
        // With debugMode on, init must log a line starting "Failed to process INSTALL_REFERRER"
        // under the receiver's tag prefixed with "TalvoNix - ".
        Config.getInstance().debugMode = true;
        // The "%of" in "50%off" is not a valid percent escape, so URL-decoding this referrer
        // fails.
        System.setProperty(PLAY_REFERRER, "utm_source=news&utm_content=50%off");
        PAgent.init(app, "demo-key");
        String tag = "TalvoNix - " + InstallReceiver2.TAG;
        assertTrue(ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith("Failed to process INSTALL_REFERRER")));
    }

    /**
     * A null uri builds a VIEW intent with no data. The method returns the intent the activity
     * started, or null when it started none.
     */
    private Intent openDeepLink(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        DeepLinking activity = Robolectric.buildActivity(DeepLinking.class, intent).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deepLinkOpensItsTargetAndCountsTheReengagement() throws Exception {
        // This test skips PAgent.init, so the context is put into Config directly.
        Config.getInstance().appContext = app;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ActivityInfo detail = new ActivityInfo();
        detail.packageName = "com.example";
        detail.name = "com.example.Detail";
        detail.exported = true;
        // Registers com.example.Detail as exported so the link may open it. This app's own
        // DetailActivity is added without exported, which the not-exported assertion below relies
        // on.
        packages.addOrUpdateActivity(detail);
        packages.addActivityIfNotPresent(new ComponentName(app, ScreensAndEventsTest.DetailActivity.class));
        ComponentName launcher = new ComponentName(app, ScreensAndEventsTest.MainActivity.class);
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Gives the app a launcher activity, which links without a target class are expected to
        // fall back to.
        packages.addIntentFilterForActivity(launcher, main);
        // A pkgname saved before the link, which the test expects to be cleared to "" afterwards.
        new PrefStore(app).savePkgname("com.example");

        Intent started = openDeepLink("talvonix://open?pkgName=com.example&className=com.example.Detail&dataUrl=app%3A%2F%2Fx&c=77&p=9");
        assertEquals("com.example.Detail", started.getComponent().getClassName());
        assertEquals("app://x", started.getStringExtra("TalvoNixDataUrl"));
        // The re-engagement event must carry the c and p query values as campaignOpenId and
        // partnerId.
        EventInfo event = AgentDatabase.getInstance().findAllEvent().get(0);
        assertEquals("_reengagement", event.name);
        assertTrue(event.params.toString().contains("\"campaignOpenId\":\"77\""));
        assertTrue(event.params.toString().contains("\"partnerId\":\"9\""));
        assertTrue(Config.getInstance().deepLinkFlag);
        assertEquals("", app.getSharedPreferences("IMH", 0).getString("pkgname", null));
        // A link without dataUrl still opens its target.
        assertEquals("com.example.Detail", openDeepLink("talvonix://open?pkgName=com.example&className=com.example.Detail").getComponent().getClassName());
        // A target inside this app that is not exported must start nothing.
        assertNull("not exported", openDeepLink("talvonix://open?pkgName=" + app.getPackageName() + "&className=" + ScreensAndEventsTest.DetailActivity.class.getName()));

        // Without pkgName and className the launcher opens, still carrying dataUrl; a link with no
        // data at all also opens it.
        started = openDeepLink("talvonix://open?dataUrl=app%3A%2F%2Fy");
        assertEquals(launcher, started.getComponent());
        assertEquals("app://y", started.getStringExtra("TalvoNixDataUrl"));
        assertEquals(launcher, openDeepLink(null).getComponent());
    }
}
