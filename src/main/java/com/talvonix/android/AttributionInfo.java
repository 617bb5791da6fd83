/*
 * Holds attribution values and turns them into a JSON object.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionInfo {
    int channelId = -1;
    String clickId = "";
    int id = -1;
    String name = "";
    int paid = -1;
    String result = "";
    String publisher = "";
    String offlineId = "";
    String currency = "INR";
    int cost = 0;
    String attribution = "";
    String assists = "";
    private String tag = AttributionInfo.class.getName();

    /**
     * Writes all twelve data fields, everything but tag, under their own names. Defaults go out as
     * they are: -1 for channelId, id and paid, "INR" for currency, and 0 for cost. On a
     * JSONException, the partial object is returned after logging.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channelId", channelId);

            jsonObject.put("clickId", clickId);

            jsonObject.put("id", id);

            jsonObject.put("name", name);

            jsonObject.put("paid", paid);

            jsonObject.put("result", result);

            jsonObject.put("publisher", publisher);

            jsonObject.put("offlineId", offlineId);

            jsonObject.put("currency", currency);

            jsonObject.put("cost", cost);

            jsonObject.put("attribution", attribution);

            jsonObject.put("assists", assists);

        } catch (JSONException e) {
            Logger.error(tag, "Fail to create json", e);
        }
        return jsonObject;
    }
}
