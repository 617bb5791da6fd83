/*
 * TimerTask that loops while neither token-sent flag is set. Each round it sleeps, fetches the
 * current FCM token, saves it in Config with the uninstall flag and sends it. The wait doubles
 * after every round, so a start of 5 seconds gives waits of 5, 10 and 20 seconds.
 */
package com.talvonix.android;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.TimerTask;

final class TokenRetryTask extends TimerTask {
   @Override
   public void run() {
      if(!FIIDService.tokenSent && !Config.getInstance().fcmTokenSent) {

          // keeps resending the token until a send succeeds, doubling the delay each round
          while (!FIIDService.tokenSent && !Config.getInstance().fcmTokenSent) {
            try{ Thread.sleep(FIIDService.tokenWaitSeconds * 1000L);
            Config.getInstance().fcmToken = FirebaseInstanceId.getInstance().getToken();
            Config.getInstance().uninstallFlag = true;
            AgentDatabase.getInstance().saveConfig(Config.getInstance());
            FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);

            } catch (InterruptedException e) {
                // An interrupted sleep skips that round's send, and the loop continues with a
                // doubled wait.
                Logger.error("FIIDService", "sendRegistrationToServer " + e.getMessage());

            }
            // tokenWaitSeconds is a shared static, so the longer wait carries over to later runs.
            FIIDService.tokenWaitSeconds *= 2;
          }
      }

   }
}
