/*
 * After registration, retries immediate log uploads with doubling delays, but only if one was
 * requested before the service was ready.
 */
package com.talvonix.android;

class LogUploadRetryTask implements Runnable {
    final AgentService service;

    LogUploadRetryTask(AgentService svc) {
        this.service = svc;
    }

    @Override
    public void run() {
        try {
            if (this.service.immediateFlag) {
                this.service.retryCount = 0;
                // backoffSeconds doubles before each wait, so starting from 10 the uploads follow
                // after 20, 40, 80 and 160 seconds. On the fifth pass the counter is 4, and the
                // loop stops before sleeping. For agents whose agentId matches agentIdH or
                // agentIdI, no upload is sent.
                while (this.service.retryCount < 5) {
                    AgentService.backoffSeconds *= 2;
                    int delaySeconds = AgentService.backoffSeconds;
                    if (this.service.retryCount == 4) {
                        break;
                    }

                    if (!Config.getInstance().agentId.equals(Config.getInstance().agentIdH) && !Config.getInstance().agentId.equals(Config.getInstance().agentIdI)) {
                        Thread.sleep(delaySeconds*1000);
                        this.service.handleAction("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE");
                    } else {
                        Logger.debug(this.service.tag, "Agent din't call flush");
                    }
                    this.service.retryCount++;
                }
                AgentService.backoffSeconds = 10;
            }
        } catch (Exception ex) {}
    }
}
