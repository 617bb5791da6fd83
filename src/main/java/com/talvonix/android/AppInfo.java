/*
 * Builds the app section of a JSON payload from this object and the Config singleton.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class AppInfo {
    private String tag = AppInfo.class.getName();
    String key = "";
    String version = "";
    String versionCode = "";
    String channel = "";
    String sdkVersion = "4.1.5";
    String installSource = "";
    String installTime = "";
    long installEpoch = -1;
    String packageName = "";
    int reinstall = -1;
    String updateApp = "";

    /**
     * key, version, versionCode, channel and packageName come from this object. The other six
     * values are read from Config, so this object's own sdkVersion, installSource, installTime,
     * installEpoch, reinstall and updateApp are never sent. On a JSONException, the keys put so
     * far are kept and the object is still returned.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);

            jsonObject.put("version", version);

            jsonObject.put("versioncode", versionCode);

            jsonObject.put("channel", channel);

            jsonObject.put("sdkVersion", Config.getInstance().sdkVersion);

            jsonObject.put("installSource", Config.getInstance().installSource);

            jsonObject.put("installTime", Config.getInstance().installTime);

            jsonObject.put("install_e", Config.getInstance().installEpoch);

            jsonObject.put("packageName", packageName);

            jsonObject.put("reinstall", Config.getInstance().reinstall);

            jsonObject.put("updateapp", Config.getInstance().updateApp);
        } catch (JSONException e) {
            Logger.error(tag, "Fail to create json", e);
        }
        return jsonObject;
    }
}
