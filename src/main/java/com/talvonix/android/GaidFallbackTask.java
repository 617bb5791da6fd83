/*
 * Timer task that cancels ApiClient.gaidTimer, then sends the stored advertisingId to the server
 * once.
 */
package com.talvonix.android;

import java.util.TimerTask;

final class GaidFallbackTask extends TimerTask {
    @Override
    public void run() {
        ApiClient.cancelTimer(ApiClient.gaidTimer);
        ApiClient.sendGaidToServer(Config.getInstance().advertisingId);
        Logger.debug(ApiClient.TAG, "sendGaidToServer - GAID upload failed");
    }
}
