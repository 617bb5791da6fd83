package com.talvonix.android;

import java.util.Timer;

import org.json.JSONObject;

/**
 * Handles the server's reply to an advertising ID upload and schedules a retry when the upload
 * fails.
 */
class GaidUploadCallback implements ResponseCallback {
    final GaidUploadTask owner;
    // One timer for every resend, so failed uploads don't each leave a thread behind
    final static Timer timer = new Timer();

    GaidUploadCallback(GaidUploadTask task) {
        owner = task;
    }

    @Override
    public void onResponse(int code, JSONObject json) {
        Logger.verbose(ApiClient.TAG, "sendGaidToServer - Response = " + json);
        Logger.debug(ApiClient.TAG, "sendGaidToServer - Statuscode = " + code);
        // Any reply without success=true, including an HTTP error, schedules one resend.
        if (json.optBoolean("success")) {
            Logger.debug(ApiClient.TAG, "sendGaidToServer - GAID uploaded");
            ApiClient.onGaidUploaded(json);
        } else {
            // Each failure schedules one resend, 30 seconds later, on the shared timer.
            timer.schedule(new GaidRetryTask(this), 30000L);
        }
    }
}
