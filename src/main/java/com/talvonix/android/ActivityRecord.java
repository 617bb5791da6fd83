/*
 * Holds one screen visit and turns it into the JSON object that ApiClient.uploadLogs puts in its
 * windows array.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen shown, a row of AgentWindow. toJson leaves out windowId, start and end.
 */
class ActivityRecord {
    private String tag = ActivityRecord.class.getName();
    int windowId = 0;
    String name = "";
    String referer = "";
    String date = "";
    String hour = "";
    int duration = 0;
    long start = 0L;
    long end = 0L;

    /**
     * On a JSONException the error is logged and the partly filled object is still returned, so a
     * window is never dropped from the upload.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("referer", referer);
            jsonObject.put("date", date);
            jsonObject.put("hour", hour);
            jsonObject.put("duration", duration);
        } catch (JSONException e) {
            Logger.error(tag, "Fail to create json", e);
        }
        return jsonObject;
    }
}
