/*
 * Runnable that triggers a log upload; the 10-second referrer wait applies only if this call
 * creates the service.
 */
package com.talvonix.android;

class UploadLogRetryJob implements Runnable {
    final AppJobService service;

    UploadLogRetryJob(AppJobService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        AgentService.getInstance(this.service.getApplicationContext(), 10).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
    }
}
