/*
 * Handles the server reply to an FCM token upload. On success it sets both token-sent flags,
 * persists Config and passes the reply to ApiClient. Otherwise it schedules a
 * RegistrationRetryTask on FIIDService's shared retry timer.
 */
package com.talvonix.android;

import org.json.JSONObject;

class FiidResponseHandler implements ResponseCallback {
   final UploadTask uploadTask;

   FiidResponseHandler(UploadTask task) {
      this.uploadTask = task;
   }

   @Override
   public void onResponse(int statusCode, JSONObject response) {
      Logger.info("FIIDService", "FIIDServerResponse: " + response);
      Logger.debug("FIIDService", "FIIDServerStatuscode: " + statusCode);
      // optBoolean yields false when the key is missing or is not a boolean, so such a reply takes
      // the retry path.
      if(response.optBoolean("success")) {
         Logger.debug("FIIDService", "FCM Token uploaded");
         FIIDService.tokenSent = true;
         Config.getInstance().fcmTokenSent = true;
         AgentDatabase.getInstance().saveConfig(Config.getInstance());
         // Clears the current thread's interrupt status before the response is handled.
         Thread.interrupted();
         ApiClient.handleResponse(response);
      } else {
         try {
            // Delay is retrySeconds converted to milliseconds for Timer.schedule.
            FIIDService.retryTimer.schedule(new RegistrationRetryTask(this), FIIDService.retrySeconds * 1000);
         } catch (Exception e) {
            Logger.debug("FIIDService", "Exception in server recursion " + e.getMessage());
         }
      }

   }
}
