/*
 * Holds device values for a payload and turns them into a JSON object.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo {

    String model = "";
    String brand = "";
    String os = "";
    String osVersion = "";
    int screenWidth = 0;
    int screenHeight = 0;
    String language = "";
    String mcc = "";
    String mnc = "";
    String network = "2G";
    double latitude = 0;
    double longitude = 0;
    double accuracy = 0;
    int devDensity = 0;
    int optOut = 0;
    String userAgent = "";
    private String tag = DeviceInfo.class.getName();

    /**
     * Puts all sixteen data fields, renaming optOut and userAgent to "opt_out" and "user_agent".
     * org.json rejects NaN or infinite doubles with a JSONException. If latitude is such a value,
     * it and every key after it are left out, and the returned object holds only the keys put
     * before it.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model", model);
            jsonObject.put("brand", brand);
            jsonObject.put("os", os);
            jsonObject.put("osVersion", osVersion);
            jsonObject.put("screenWidth", screenWidth);
            jsonObject.put("screenHeight", screenHeight);
            jsonObject.put("language", language);
            jsonObject.put("mcc", mcc);
            jsonObject.put("mnc", mnc);
            jsonObject.put("network", network);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("accuracy", accuracy);
            jsonObject.put("devDensity", devDensity);
            jsonObject.put("opt_out", optOut);
            jsonObject.put("user_agent", userAgent);
        } catch (JSONException e) {
            Logger.error(tag, "Fail to create json", e);
        }
        return jsonObject;
    }
}
