/*
 * Receives Android activity lifecycle callbacks and turns them into session records through the
 * shared SessionTracker. Create and destroy keep the tracker's three parallel activity lists in
 * step, and each change rewrites the flow path. The first creation on a cold start opens a session
 * and schedules the periodic message 2. Destroying the last activity writes a final session
 * update. Start and stop move a visible-activity counter; at zero the app is marked as in the
 * background and timeout message 1 is scheduled, and a later resume cancels it, opening a new
 * session if the timeout has passed.
 */
package com.talvonix.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
   final SessionTracker session;

   ActivityLifecycleTracker(SessionTracker session) {
      this.session = session;
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle bundle) {
      try {
         // An empty stack means the app is launching, so the session and the 10-second update loop
         // start here, unless the activity is only being recreated for a configuration change.
         if (this.session.activities.isEmpty() && !this.session.changingConfigurations) {
            ApiClient.initOnLaunch(this.session.context);
            ApiClient.syncOnLaunch(this.session.context);
            Logger.debug(this.session.tag, "Create session when app started");
            // Cleared so that the handler's message 2 keeps reposting itself; a true value left
            // over from an earlier trip to the background would stop that loop at its first
            // delivery.
            this.session.pendingTimeout = false;
            this.session.startSession();
            Config.getInstance().openTime = System.currentTimeMillis();
            this.session.timeoutHandler.sendEmptyMessageDelayed(2, 10000L);
         }
         // Cleared after the check, so only the one creation that follows a configuration-change
         // destroy is treated as a recreation.
         this.session.changingConfigurations = false;

         // The three appends keep the lists aligned by index; true marks the entry as tracked
         // automatically, which onActivityDestroyed requires and SessionTracker.onStop refuses.
         this.session.activities.add(activity);
         this.session.activityNames.add(this.session.getActivityName(activity));
         this.session.activityResumed.add(true);
         this.session.flushFlow();
      } catch (Exception e) {
      }
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
      try {
         // lastIndexOf picks the newest entry for this activity; an entry flagged false by
         // SessionTracker.onStart is left here for onStop to remove.
         int index = this.session.activities.lastIndexOf(activity);
         if (index >= 0 && this.session.activityResumed.get(index)) {
            this.session.activities.remove(index);
            this.session.activityNames.remove(index);
            this.session.activityResumed.remove(index);
            this.session.flushFlow();
         }

         // Recorded before the empty check, so a rotation neither writes the final update nor lets
         // the next onActivityCreated start a new session.
         this.session.changingConfigurations = activity.isChangingConfigurations();
         if (this.session.activities.isEmpty() && !this.session.changingConfigurations) {
            Logger.debug(this.session.tag, "App quit, update session and end");
            this.session.inBackground = false;
            // Dropping message 1 stops the background timeout from writing another session update
            // after the quit update.
            this.session.timeoutHandler.removeMessages(1);
            AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
         }
      } catch (Exception e) {
         Logger.debug(this.session.tag, "Destroy null");
      }

   }

   @Override
   public void onActivityPaused(Activity activity) {
      String name = this.session.getActivityName(activity);
      AgentDatabase.getInstance().updateWindow(name, System.currentTimeMillis());
      Logger.debug(this.session.tag, "Activity = " + name + " onPause...");
   }

   @Override
   public void onActivityResumed(Activity activity) {
      long now = System.currentTimeMillis();
      // inBackground is set only when the started count reaches zero. Example: with a 30-second
      // timeout, going to the background at 1000 ms and resuming at 32000 ms gives 31000 > 30000,
      // so a new session starts.
      if (this.session.inBackground && this.session.isSessionTimedOut(now)) {
         Logger.debug(this.session.tag, "Bring Activity to Front, New Session created due to timeout");
         this.session.startSession();
      }

      this.session.inBackground = false;
      this.session.timeoutHandler.removeMessages(1);
      String name = this.session.getActivityName(activity);
      this.session.recordActivity(name);
      Logger.debug(this.session.tag, "Activity = " + name + " onResume...");
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
      ++this.session.activityCount;
   }

   @Override
   public void onActivityStopped(Activity activity) {
      --this.session.activityCount;
      // Stops caused by a configuration change do not count as leaving the foreground.
      if (this.session.activityCount == 0 && !activity.isChangingConfigurations()) {
         this.session.inBackground = true;
         this.session.backgroundTimestamp = System.currentTimeMillis();
         this.session.pendingTimeout = true;
         Logger.debug(this.session.tag, "Moved to Background");
         this.session.timeoutHandler.removeMessages(1);
         // The timeout is converted to milliseconds; a value of 30 posts message 1 after 30000 ms.
         this.session.timeoutHandler.sendEmptyMessageDelayed(1, Config.getInstance().sessionTimeoutSec * 1000);
      }

   }
}
