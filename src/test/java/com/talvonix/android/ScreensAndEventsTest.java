/*
 * Tests that activity lifecycle callbacks become sessions, screen flows and windows in
 * AgentDatabase, and that a rotation does not start a new session. It also checks that
 * PAgent.onStart and onStop replace the tracked screen name, and that events keep a count per
 * name. openMainThenDetail and backAndQuit drive two activities through the callback order Android
 * uses when one opens over another and the user goes back. flows reduces the stored flow entries
 * to their paths for comparison.
 */
package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScreensAndEventsTest extends SdkTestBase {
    public static class MainActivity extends Activity {
    }

    public static class DetailActivity extends Activity {
    }

    static List<String> flows() {
        List<String> paths = new ArrayList<>();
        for (FlowEntry flow : AgentDatabase.getInstance().findAllFlow()) {
            paths.add(flow.flowPath);
        }
        return paths;
    }

    /** Opens MainActivity, then DetailActivity on top of it. */
    static ActivityController<?>[] openMainThenDetail() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // main pauses before detail is set up and stops only afterwards, the order Android uses
        // when a new activity covers an old one; changing it would test a sequence a device never
        // produces.
        main.pause();
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
        main.stop();
        return new ActivityController<?>[]{main, detail};
    }

    /** Back from DetailActivity to MainActivity, then quits. */
    static void backAndQuit(ActivityController<?>[] screens) {
        screens[1].pause();
        // On return the covered activity restarts and resumes before the one on top is stopped,
        // again following the platform order.
        screens[0].restart().start().resume();
        screens[1].stop().destroy();
        screens[0].pause().stop().destroy();
    }

    @Test
    public void lifecycleStoresSessionFlowsAndWindows() throws Exception {
        PAgent.init(app, "demo-key");
        long opened = System.currentTimeMillis();
        backAndQuit(openMainThenDetail());

        List<SessionData> sessions = AgentDatabase.getInstance().findAllSession();
        assertEquals(1, sessions.size());
        // Sessions and windows are checked only to fall after the test began and to end after they
        // start, since exact clock values vary.
        assertTrue(sessions.get(0).sessionStart >= opened && sessions.get(0).sessionEnd >= sessions.get(0).sessionStart);
        // Three flow entries are expected, and the middle one joins the previous screen and the
        // new one with '$'. Windows, by contrast, list plain simple names.
        assertEquals(List.of("MainActivity", "MainActivity$DetailActivity", "MainActivity"), flows());
        List<String> windows = new ArrayList<>();
        for (ActivityRecord window : AgentDatabase.getInstance().findAllWindow()) {
            windows.add(window.name);
            assertTrue(window.start >= opened && window.end >= window.start);
        }
        assertEquals(List.of("MainActivity", "DetailActivity", "MainActivity"), windows);
    }

    @Test
    public void rotationKeepsTheSession() throws Exception {
        PAgent.init(app, "demo-key");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() destroys and rebuilds the activity as a configuration change does, yet only
        // one session may be stored.
        main.recreate();
        main.pause().stop().destroy();
        assertEquals(1, AgentDatabase.getInstance().findAllSession().size());
    }

    @Test
    public void manualScreenReplacesTheTrackedOneUntilStopped() throws Exception {
        PAgent.init(app, "demo-key");
        ActivityController<?>[] screens = openMainThenDetail();
        Activity detail = (Activity) screens[1].get();

        PAgent.onStart(detail, "Checkout");
        // The manual name takes the place of DetailActivity in the flow.
        assertEquals(List.of("MainActivity", "MainActivity$Checkout"), flows());
        PAgent.onStart(detail, "Checkout");
        // A repeated onStart with the same name adds no flow entry.
        assertEquals(2, flows().size());
        PAgent.onStop(detail, "Checkout");
        // Stopping the manual screen returns the flow to MainActivity.
        assertEquals(List.of("MainActivity", "MainActivity$Checkout", "MainActivity"), flows());
        PAgent.onStop(detail, "Unknown");
        // onStop with a name that is not the current screen changes nothing.
        assertEquals(3, flows().size());
    }

    @Test
    public void eventsAreStoredWithTheirCountAndParams() throws Exception {
        PAgent.init(app, "demo-key");
        PAgent.onEvent("purchase", Collections.singletonMap("sku", "A1"));
        // A null params map is allowed, and an event under another name does not affect the
        // purchase count.
        PAgent.onEvent("open", null);
        PAgent.onEvent("purchase", Collections.singletonMap("sku", "A1"));

        List<EventInfo> purchases = new ArrayList<>();
        for (EventInfo event : AgentDatabase.getInstance().findAllEvent()) {
            if (event.name.equals("purchase")) {
                purchases.add(event);
                assertEquals("A1", event.params.getJSONObject(0).getString("sku"));
                assertEquals(ApiClient.getDate(), event.date);
            }
        }
        assertEquals(2, purchases.size());
        // Counts rise by one per call for the same name: the first purchase gets 1 and the second
        // gets 2.
        assertEquals(1, purchases.get(0).count);
        assertEquals(2, purchases.get(1).count);
    }

    private static List<String> names(List<EventInfo> events) {
        List<String> names = new ArrayList<>();
        for (EventInfo event : events) {
            names.add(event.name);
        }
        return names;
    }

    @Test
    public void uniqueEventsStoreEachNewName() throws Exception {
        // Set directly because this test does not call PAgent.init.
        Config.getInstance().appContext = app;
        for (String name : List.of("signup", "share")) {
            EventInfo event = new EventInfo();
            event.name = name;
            // The same EventInfo goes into both unique tables, and each table must keep both names
            // in insertion order.
            AgentDatabase.getInstance().addUniqueEventCus(event);
            AgentDatabase.getInstance().addUniqueEventPer(event);
        }
        assertEquals(List.of("signup", "share"), names(AgentDatabase.getInstance().findAllUniqueEventCus()));
        assertEquals(List.of("signup", "share"), names(AgentDatabase.getInstance().findAllUniqueEventPer()));
    }
}
