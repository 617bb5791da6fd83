/*
 * Runnable that posts the payload to the log path under ApiClient.getServerUrl() and hands the
 * response to the given callback.
 */
package com.talvonix.android;

import org.json.JSONObject;

final class SendLogTask implements Runnable {
    final JSONObject payload;
    final ResponseCallback callback;

    SendLogTask(JSONObject json, ResponseCallback cb) {
        this.payload = json;
        this.callback = cb;
    }

    @Override
    public void run() {
        ApiClient.post(ApiClient.getServerUrl() + Config.getInstance().logPath, this.payload, this.callback);
    }
}
