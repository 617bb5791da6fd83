/*
 * Uploads all pending logs once a user id exists, or asks for registration again when it does not.
 * execute merges four event queries into one list and reads windows, sessions and flows. It calls
 * ApiClient.uploadLogs only if at least one list is non-empty, passing an UploadLogCallback that
 * holds the same lists.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class UploadLogTask extends BaseTask {
  String logTag = UploadLogTask.class.getName();

  public UploadLogTask(Context context) {
    super(context);
  }

  @Override
  public void execute() {

    // Locks on this task instance, so concurrent execute calls on one instance run one after
    // another; separate instances are not serialized.
    synchronized (this) {
      try {
        if (ApiClient.isNetworkAvailable(context)) {
            if(!TextUtils.isEmpty(Config.getInstance().userId)) {

              List<EventInfo> pendingNormalEvents = AgentDatabase.getInstance().findAllEvent();
              List<EventInfo> pendingNormalUniqueEvents =
                      AgentDatabase.getInstance().findAllUniqueEvent();

              List<EventInfo> pendingPerEvents =
                      AgentDatabase.getInstance().findAllUniqueEventPer();

              List<EventInfo> pendingCusEvents =
                      AgentDatabase.getInstance().findAllUniqueEventCus();


              // A raw list holding the results of all four event queries as one batch, which the
              // callback passes whole to deleteEvents.
              List pendingEvents = new ArrayList<>();
              pendingEvents.addAll(pendingNormalEvents);
              pendingEvents.addAll(pendingNormalUniqueEvents);

              pendingEvents.addAll(pendingPerEvents);
              pendingEvents.addAll(pendingCusEvents);


              List pendingWindows = AgentDatabase.getInstance().findAllWindow();
              List pendingSessions = AgentDatabase.getInstance().findAllSession();
              List pendingFlows = AgentDatabase.getInstance().findAllFlow();
              if (!pendingEvents.isEmpty() || !pendingWindows.isEmpty() ||
                      !pendingSessions.isEmpty() || !pendingFlows.isEmpty()) {
                // uploadLogs takes sessions before events, while UploadLogCallback takes events
                // first; keep both orders when editing either call.
                ApiClient.uploadLogs(context, pendingSessions, pendingEvents,
                        pendingWindows, pendingFlows,
                        new UploadLogCallback(this, pendingEvents, pendingWindows,
                                pendingSessions,
                                pendingFlows));
              }

          }else{
            // Registration is retried only when AgentService.isReady returns true.
            if(AgentService.getInstance(context, 10).isReady()) {
              AgentService.getInstance(context, 10)
                      .handleAction("com.pepper.android.ACTION_REGISTER_USER");
              Logger.logWarn(logTag, "Registration didn't happen, Try to register again");
            }
          }
        } else {
          Logger.logWarn(logTag, "Network Unavailable");
        }
      } catch (Exception e) {
        Logger.logWarn(logTag, "Upload Log Exception = "+e.getMessage());
      }
    }
  }
}
