/*
 * Runnable that asks the AgentService instance, fetched with 10 as its second argument, to handle
 * the upload-log action.
 */
package com.talvonix.android;

class DelayedUploadLogTask10 implements Runnable {
   final AdApplication app;

   DelayedUploadLogTask10(AdApplication app) {
      this.app = app;
   }

   @Override
   public void run() {
      AgentService.getInstance(this.app.getApplicationContext(), 10).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
   }
}
