/*
 * Runnable that posts the given payload with ApiClient.postGaid, passing a GaidUploadCallback that
 * schedules a resend on failure.
 */
package com.talvonix.android;

import org.json.JSONObject;

final class GaidUploadTask implements Runnable {
    final JSONObject payload;

    GaidUploadTask(JSONObject json) {
        this.payload = json;
    }

    @Override
    public void run() {
        ApiClient.postGaid(payload, new GaidUploadCallback(this));
    }
}
