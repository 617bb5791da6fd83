/*
 * Scheduled 30 seconds after a failed GAID upload; each run resends the stored advertisingId
 * through ApiClient.sendGaidToServer.
 */
package com.talvonix.android;

import java.util.TimerTask;

class GaidRetryTask extends TimerTask {
    final GaidUploadCallback owner;

    GaidRetryTask(GaidUploadCallback callback) {
        this.owner = callback;
    }

    @Override
    public void run() {
        ApiClient.sendGaidToServer(Config.getInstance().advertisingId);
        Logger.info(ApiClient.TAG, "sendGaidToServer - GAID upload failed");
    }
}
