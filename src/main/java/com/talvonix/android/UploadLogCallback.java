package com.talvonix.android;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

class UploadLogCallback implements ResponseCallback {
  final UploadLogTask owner;
  final List events;
  final List customEvents;
  final List sessionEvents;
  final List crashEvents;

  UploadLogCallback(UploadLogTask owner, List events, List customEvents, List sessionEvents,
                    List crashEvents) {
    this.owner = owner;
    this.events = events;
    this.customEvents = customEvents;
    this.sessionEvents = sessionEvents;
    this.crashEvents = crashEvents;
  }

  @Override
  public void onResponse(int status, JSONObject result) {

    Logger.logDebug(owner.logTag, "Unique Event ServerResponse = " + result);
    Logger.logInfo(owner.logTag, "Unique Event Statuscode = " + status);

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
      AgentDatabase.getInstance().deleteWindows(customEvents);
      AgentDatabase.getInstance().deleteSessions(sessionEvents);
      AgentDatabase.getInstance().deleteFlows(crashEvents);//For deleting the data after the unique data upload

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
