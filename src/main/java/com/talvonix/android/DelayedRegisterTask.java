package com.talvonix.android;

/**
 * Delayed trigger that asks the service to register the user.
 */
class DelayedRegisterTask implements Runnable {
   final AdApplication app;

   DelayedRegisterTask(AdApplication app) {
      this.app = app;
   }

   @Override
   public void run() {
      // 20 is the referrer wait in seconds, used only if this call creates the service.
      AgentService.getInstance(this.app.getApplicationContext(), 20).handleAction("com.pepper.android.ACTION_REGISTER_USER");
   }
}
