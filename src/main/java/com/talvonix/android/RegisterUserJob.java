/*
 * Runnable that asks AgentService to register; the 20-second referrer wait applies only if this
 * call creates the service.
 */
package com.talvonix.android;

class RegisterUserJob implements Runnable {
    final AppJobService service;

    RegisterUserJob(AppJobService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        AgentService.getInstance(this.service.getApplicationContext(), 20).handleAction("com.pepper.android.ACTION_REGISTER_USER");
    }
}
