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
        // This loop has no exit, so the timer thread runs it until the process ends.
        while(true) {
            try {
                // Waits fcmCountElse seconds. Example: 5 gives 5000 ms, then 10 seconds on the
                // next pass.
                Thread.sleep((long)(FIIDService.fcmCountElse * 1000));
                FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
            } catch (InterruptedException ex) {
                Logger.info("FIIDService", "sendRegistrationToServer: " + ex.getMessage());
            }

            // Doubled after every pass, including interrupted ones.
            FIIDService.fcmCountElse *= 2;
        }
    }
}
