/*
 * Runnable that triggers a log upload; the 60-second referrer wait applies only if this call
 * creates the service.
 */
package com.talvonix.android;

class UploadLogJob implements Runnable {
    final AppJobService service;

    UploadLogJob(AppJobService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        AgentService.getInstance(this.service.getApplicationContext(), 60).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
    }
}
