/*
 * Waits delaySeconds, then, if nothing marked the service ready in the meantime, marks it ready
 * and asks it to register.
 */
package com.talvonix.android;

class InstallReferrerWaiter implements Runnable {
    final AgentService service;
    final int delaySeconds;

    InstallReferrerWaiter(AgentService svc, int secs) {
        this.service = svc;
        this.delaySeconds = secs;
    }

    @Override
    public void run() {
        try {
            Logger.debug(service.tag, "Waiting for INSTALL_REFERRER");
            // Converts seconds to milliseconds, so 10 gives 10000. An interruption ends the run
            // silently, without registering.
            Thread.sleep(delaySeconds*1000);
            if (!service.ready) {
                Logger.debug(service.tag, "INSTALL_REFERRER not found");
                service.markReady();
                service.handleAction("com.pepper.android.ACTION_REGISTER_USER");
            }
        } catch (Exception ex) {}
    }
}
