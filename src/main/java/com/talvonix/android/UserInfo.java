/*
 * Holds the user's identifiers and turns them into a JSON object.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfo {
    private String tag = UserInfo.class.getName();
    public String id = "";
    public String idfa = "";
    public String advertisingId = "";
    public String deviceId = "";
    public String imei = "";
    int isFraud = -1;
    String fingerprintId = "";

    /**
     * Puts all seven data fields under their own names, with isFraud defaulting to -1 and each
     * string to "". On a JSONException, the keys put so far are returned after logging.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("idfa", idfa);
            jsonObject.put("advertisingId", advertisingId);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("imei", imei);
            jsonObject.put("isFraud", isFraud);
            jsonObject.put("fingerprintId", fingerprintId);
        } catch (JSONException e) {
            Logger.error(tag, "Fail to create json =", e);
        }
        return jsonObject;
    }
}
