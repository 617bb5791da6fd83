/*
 * Holds one session's fields and serializes them to JSON.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class SessionData {

  private String logTag = SessionData.class.getName();

  public String sessionId = "0";
  public String date = "";
  public String time = "";
  public int duration = 0;
  public long sessionStart = 0L;
  public long sessionEnd = 0L;
  public long sessionTime = 0L;

  /**
   * Writes sessionTime under session_e; sessionStart and sessionEnd are not serialized. A
   * JSONException is logged, and the partly filled object is still returned.
   */
  JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("session_id", sessionId);
        json.put("date", date);
        json.put("time", time);
        json.put("duration", duration);
        json.put("session_e", sessionTime);
      } catch (JSONException e) {
        Logger.logInfo(logTag, "Fail to create jsonSession = ", e);
      }
      return json;
    }

  }
