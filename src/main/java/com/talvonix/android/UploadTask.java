/*
 * Runnable that posts its JSON payload through ApiClient.sendRequest, with a FiidResponseHandler
 * tied to this task handling the reply.
 */
package com.talvonix.android;

import org.json.JSONObject;

final class UploadTask implements Runnable {
   final JSONObject payload;

   UploadTask(JSONObject payload) {
      this.payload = payload;
   }

   @Override
   public void run() {
      ApiClient.sendRequest(this.payload, new FiidResponseHandler(this));
   }
}
