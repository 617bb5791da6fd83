/*
 * Runnable that asks the AgentService instance, fetched with 60 as its second argument, to handle
 * the upload-log action.
 */
package com.talvonix.android;

class DelayedUploadLogTask60 implements Runnable {
   final AdApplication app;

   DelayedUploadLogTask60(AdApplication app) {
      this.app = app;
   }

   @Override
   public void run() {
      AgentService.getInstance(this.app.getApplicationContext(), 60).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
   }
}
