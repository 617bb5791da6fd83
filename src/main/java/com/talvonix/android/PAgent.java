/*
 * Public entry points the app calls. init sets the SDK up with the app key, and onStart, onStop,
 * onEvent and flush feed screens and events into it. init restores saved settings into the Config
 * singleton before anything reads them, then starts the advertising ID lookup, lifecycle tracking,
 * install referrer listening, a service and a periodic job. Every method catches any Exception and
 * only logs it. onStart and onStop go through AgentService.sessionTracker, so if it is unset the
 * resulting NullPointerException is caught and logged.
 */
package com.talvonix.android;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's entry points for the app: init once at start, then screens, events and flush.
 */
public class PAgent {
    private static String TAG = "PAgent";
    static final int JOB_ID = 415;

    public static void init(Context context, String appKey) {
        try {
            // The application context is kept instead of the caller's, so storing it in Config
            // does not hold an activity alive.
            Context appContext = context.getApplicationContext();
            Config.getInstance().appContext = appContext;
            Logger.setContext(appContext);
            Config.getInstance().agentId = appKey;
            // Saved settings are loaded before the advertisingId check below, so an ID stored on
            // an earlier run skips the lookup.
            AgentDatabase.getInstance().loadConfig(Config.getInstance());
            if (TextUtils.isEmpty(Config.getInstance().advertisingId)) {
                new AdvertisingIdTask(appContext).execute();
            }
            AgentService.getInstance(appContext, 10).handleAction("com.pepper.android.ACTION_REGISTER_LIFECYCLE");
            InstallReceiver2.getInstance().register(appContext);

            appContext.startService(new Intent(appContext, AdApplication.class));
            JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // 900000 ms is 15 minutes, the shortest period JobScheduler allows. The fixed JOB_ID
            // means a later init replaces the job instead of adding a second one.
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(appContext, AppJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(900000L)
                    .build());
        } catch (Exception e) {
            Logger.logException(TAG, "init Exception = ", e);
        }
    }

    /**
     * Names the screen shown by context, in place of the activity's own name.
     */
    public static void onStart(Context context, String screenName) {
        try {
            AgentService.sessionTracker.onStart(context, screenName);
        } catch (Exception e) {
            Logger.logException(TAG, "onStart Exception = ", e);
        }
    }

    public static void onStop(Context context, String screenName) {
        try {
            AgentService.sessionTracker.onStop(context, screenName);
        } catch (Exception e) {
            Logger.logException(TAG, "onStop Exception = ", e);
        }
    }

    /**
     * Stores the event with its count for that name, kept in AgentEventCountInfo.
     */
    public static void onEvent(String eventName, Map<String, String> params) {
        try {
            EventInfo event = new EventInfo();
            event.name = eventName;
            event.date = ApiClient.getDate();
            event.time = ApiClient.getTime();
            event.start = System.currentTimeMillis();
            // start and end are equal because an event is an instant, and eventTime comes from the
            // second-precision strings, so it drops the milliseconds.
            event.end = event.start;
            event.eventTime = ApiClient.combineDateTime(event.date, event.time);
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Each parameter becomes its own one-key object in the params array, so
                    // {sku=A1} is stored as [{"sku":"A1"}].
                    event.params.put(new JSONObject().put(param.getKey(), param.getValue()));
                }
            }
            // Takes the highest stored count for this name and adds one: with a stored count of 2
            // for "purchase", the new event gets 3. A null eventName throws here, is caught, and
            // nothing is stored.
            List<EventInfo> counts = AgentDatabase.getInstance().findAllEventCount();
            for (EventInfo count : counts) {
                if (eventName.equals(count.name)) {
                    event.count = Math.max(event.count, count.count);
                }
            }
            event.count++;
            AgentDatabase.getInstance().addEvent(event);
        } catch (Exception e) {
            Logger.logException(TAG, "onEvent Exception = ", e);
        }
    }

    public static void flush() {
        try {
            // Relies on the Config.appContext that init stored.
            AgentService.getInstance(Config.getInstance().appContext, 10).handleAction("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE");
        } catch (Exception e) {
            Logger.logException(TAG, "flush Exception = ", e);
        }
    }
}
