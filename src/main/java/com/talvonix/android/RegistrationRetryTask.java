package com.talvonix.android;

import java.util.TimerTask;

/**
 * Resends the FCM token in a loop whose wait doubles after each pass.
 */
class RegistrationRetryTask extends TimerTask {
    final FiidResponseHandler owner;

    RegistrationRetryTask(FiidResponseHandler handler) {
        this.owner = handler;
    }

    @Override
    public void run() {
        // The loop ends once a send has succeeded.
        while(!FIIDService.tokenSent && !Config.getInstance().fcmTokenSent) {
            try {
                // Waits retrySeconds. Example: 5 gives 5000 ms, then 10 seconds on the
                // next pass.
                Thread.sleep(FIIDService.retrySeconds * 1000L);
                FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
            } catch (InterruptedException ex) {
                Logger.info("FIIDService", "sendRegistrationToServer: " + ex.getMessage());
            }

            // Doubled after every pass, including interrupted ones.
            FIIDService.retrySeconds *= 2;
        }
    }
}
