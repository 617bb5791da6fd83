/*
 * Handles the upload reply for a batch of logs, keeping the exact event, window, session and flow
 * lists that were sent.
 */
package com.talvonix.android;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

class UploadLogCallback implements ResponseCallback {
  final UploadLogTask owner;
  /**
   * These are the same list objects passed to the upload, so the deletes below act on the batch
   * that was sent, not on a fresh query.
   */
  final List events;
  final List windows;
  final List sessions;
  final List flows;

  UploadLogCallback(UploadLogTask owner, List events, List windows, List sessions,
                    List flows) {
    this.owner = owner;
    this.events = events;
    this.windows = windows;
    this.sessions = sessions;
    this.flows = flows;
  }

  @Override
  public void onResponse(int status, JSONObject result) {

    Logger.logDebug(owner.logTag, "Unique Event ServerResponse = " + result);
    Logger.logInfo(owner.logTag, "Unique Event Statuscode = " + status);

    // Only the success field decides the outcome; the status code is logged but not checked. On
    // failure nothing is deleted, so the rows are read again on the next run.
    if (result.optBoolean("success")) {

      String customTwo =  result.optString("custom_two");

      if (!TextUtils.isEmpty(customTwo)) {
        Config.getInstance().customTwo = customTwo;
      }else {
        Config.getInstance().customTwo = "";
      }
      AgentDatabase.getInstance().saveConfig(Config.getInstance());


      Logger.logDebug(owner.logTag, "Log Uploaded");
      AgentDatabase.getInstance().deleteEvents(events);
      AgentDatabase.getInstance().deleteWindows(windows);
      AgentDatabase.getInstance().deleteSessions(sessions);
      AgentDatabase.getInstance().deleteFlows(flows);//For deleting the data after the unique data upload

      // The unique event flags are unset only after a successful upload.
      AgentDatabase.getInstance().unsetUniqueEvents();
      AgentDatabase.getInstance().unsetUniqueEventsPer();
      AgentDatabase.getInstance().unsetUniqueEventsCus();

      ApiClient.handleResponse(result);

    } else {
      ApiClient.handleResponse(result);
      Logger.logInfo(owner.logTag, "Unique Event Log Upload failed");
    }
  }
}
