/*
 * Holds five free-form custom strings and turns them into a JSON object keyed custom_one through
 * custom_five.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomData {

    private String className = CustomData.class.getName();

    String customOne = "";
    String customTwo = "";
    String customThree = "";
    String customFour = "";
    String customFive = "";

    /**
     * The fields default to empty strings, so an unset field is written as "" rather than left
     * out. On a JSON error the partly filled object is still returned.
     */
    JSONObject toJson() {
        final JSONObject result = new JSONObject();
        try {
            result.put("custom_one", customOne);
            result.put("custom_two", customTwo);
            result.put("custom_three", customThree);
            result.put("custom_four", customFour);
            result.put("custom_five", customFive);
        } catch (JSONException e) {
            Logger.logException(className, "Fail to create Custom json", e);
        }
        return result;
    }
}
