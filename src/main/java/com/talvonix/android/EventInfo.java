/*
 * Holds one tracked event and turns it into a JSON object.
 */
package com.talvonix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event. toJson leaves out eventId, start and end.
 */
class EventInfo {
    public int eventId = 0;
    public String name = "";
    public String date = "";
    public String time = "";
    /**
     * Put into the JSON as a nested array, not as a string.
     */
    public JSONArray params = new JSONArray();
    public long start = 0;
    public long end = 0;
    public int duration = 0;
    public int count = 0;
    /**
     * Sent as a number and stays 0 unless a caller sets it.
     */
    public long eventTime = 0;
    public String type = "";

    private String tag = EventInfo.class.getName();

    /**
     * Always returns an object. eventTime is sent as "event_e" and type as "e_typ".
     */
    JSONObject toJson() {
        // A JSONException stops at the failing key, so the returned object holds only the keys put
        // before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);

            jsonObject.put("date", date);

            jsonObject.put("time", time);

            jsonObject.put("params", params);

            jsonObject.put("duration", duration);

            jsonObject.put("count", count);

            jsonObject.put("event_e", eventTime);

            jsonObject.put("e_typ", type);
        } catch (JSONException e) {
            Logger.error(tag, "Fail to create json = ", e);
        }
        return jsonObject;
    }
}
