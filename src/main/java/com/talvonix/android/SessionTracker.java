/*
 * Tracks sessions and the stack of screens the user has on hand. execute registers an
 * ActivityLifecycleTracker on the application. After that, lifecycle callbacks and the manual
 * onStart and onStop calls keep three lists aligned by index, and each change calls flushFlow to
 * record the joined path. startSession and recordActivity write session and window rows to
 * AgentDatabase and keep the latest copy in Config. The fields are shared directly with
 * ActivityLifecycleTracker and SessionTimeoutHandler.
 */
package com.talvonix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

class SessionTracker extends BaseTask {
   /**
    * Started minus stopped activities; zero means none is visible.
    */
   int activityCount;
   /**
    * Set when the count reaches zero; isSessionTimedOut measures from here.
    */
   long backgroundTimestamp;
   boolean inBackground;
   String tag = SessionTracker.class.getName();
   boolean pendingTimeout = false;
   // set while the last activity is destroyed only to be recreated for a configuration change
   boolean changingConfigurations;
   // parallel lists: activity, its screen name, and whether it was tracked automatically
   ArrayList<Activity> activities = new ArrayList<>();
   ArrayList<String> activityNames = new ArrayList<>();
   ArrayList<Boolean> activityResumed = new ArrayList<>();
   Handler timeoutHandler = new SessionTimeoutHandler(this);

   public SessionTracker(Context context) {
      super(context);
   }

   /**
    * Example: com.example.MainActivity gives MainActivity; the trim changes only names that
    * contain a dot.
    */
   String getActivityName(Activity activity) {
      String name = activity.getClass().getSimpleName();
      int index = name.lastIndexOf(".");
      if (index != -1) {
         name = name.substring(index + 1);
      }

      return name;
   }

   void recordActivity(String name) {
      ActivityRecord record = new ActivityRecord();
      record.name = name;
      record.date = ApiClient.getDate();
      record.hour = ApiClient.getTime();
      record.start = System.currentTimeMillis();
      Config.getInstance().currentActivity = record;
      AgentDatabase.getInstance().addWindow(record);
   }

   boolean isSessionTimedOut(long now) {
      // Strictly greater: with a 30-second timeout, a gap of exactly 30000 ms is not a timeout.
      return now - this.backgroundTimestamp > Config.getInstance().sessionTimeoutSec * 1000;
   }

   final void flushFlow() {
      try {
         if (!this.activityNames.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            // ["Main", "Detail", "Cart"] becomes "Main$Detail$Cart", with no trailing separator.
            for(int index = 0; index < this.activityNames.size(); ++index) {
               builder.append(this.activityNames.get(index));
               if (index != this.activityNames.size() - 1) {
                  builder.append("$");
               }
            }

            FlowEntry flow = new FlowEntry();
            flow.flowPath = builder.toString();
            flow.timestamp = System.currentTimeMillis();
            // onStart passes this latest entry to deleteFlowById when it replaces an automatic
            // name.
            Config.getInstance().flowEntry = flow;
            AgentDatabase.getInstance().addFlow(flow);
         }
      } catch (Exception e) {
         Logger.debug(this.tag, "CreateFlowNull");
      }

   }

   final void startSession() {
      SessionData session = new SessionData();
      // The id is taken from Config and not generated here.
      session.sessionId = Config.getInstance().sessionId;
      session.sessionStart = System.currentTimeMillis();
      session.date = ApiClient.getDate();
      session.time = ApiClient.getTime();
      session.sessionTime = ApiClient.combineDateTime(ApiClient.getDate(), ApiClient.getTime());
      Config.getInstance().session = session;
      AgentDatabase.getInstance().addSession(session);
   }

   @Override
   void execute() {
      try {
         Application application = (Application)this.context.getApplicationContext();
         if (application != null) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
         }
      } catch (Exception e) {
         Logger.debug(this.tag, "Fail to Monitor Activity Lifecycle", e);
      }

   }

   @Override
   public void onStart(Context context, String screenName) {
      try {
         if (!this.activities.isEmpty()) {
            // If the top entry was added automatically for this same activity, its name and flag
            // are dropped but the activity is kept, so the name added below takes its index. The
            // flow row recorded for it is deleted.
            if (this.activityResumed.get(this.activityResumed.size() - 1)&& this.activities.get(this.activities.size() - 1) == context) {
               this.activityNames.remove(this.activityNames.size() - 1);
               this.activityResumed.remove(this.activityResumed.size() - 1);
               AgentDatabase.getInstance().deleteFlowById(Config.getInstance().flowEntry, Config.getInstance().currentFlowId);
            } else {
               // A repeated manual call for the same activity and name on top adds nothing.
               if (!this.activityResumed.get(this.activityResumed.size() - 1) && this.activities.get(this.activities.size() - 1) == context && this.activityNames.get(this.activities.size() - 1).equalsIgnoreCase(screenName)) {
                  return;
               }
               this.activities.add((Activity)context);
            }
         } else {
            this.activities.add((Activity)context);
         }

         // An empty name falls back to the class name; a null name throws, the catch swallows it,
         // and no name is added.
         if (screenName.isEmpty()) {
            this.activityNames.add(this.getActivityName((Activity)context));
         } else {
            this.activityNames.add(screenName);
         }

         // false marks the entry as manual, so onActivityDestroyed leaves it for onStop.
         this.activityResumed.add(false);
         this.flushFlow();
      } catch (Exception e) {
      }

   }

   @Override
   public void onStop(Context context, String screenName) {
      try {
         // Looks up by name; a missing name gives -1, get throws, and the catch leaves the lists
         // unchanged.
         int index = this.activityNames.lastIndexOf(screenName);
         if (!this.activityResumed.get(index) && this.activities.get(index) == context && this.activityNames.get(index).equalsIgnoreCase(screenName)) {
            this.activities.remove(index);
            this.activityNames.remove(index);
            this.activityResumed.remove(index);
            this.flushFlow();
         }
      } catch (Exception e) {
      }

   }
}
