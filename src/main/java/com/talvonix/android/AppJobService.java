/*
 * Job-scheduler counterpart of the service start path. It loads stored settings into Config and
 * returns at once when the agent id is not configured. Otherwise it starts registration and
 * log-upload threads when no user id exists, or a single retry-upload thread when one does.
 */
package com.talvonix.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.text.TextUtils;

public class AppJobService extends JobService {
    private String TAG = AppJobService.class.getName();

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Logger.debug(TAG, "onStartJob Called");
            AgentDatabase.getInstance().loadConfig(Config.getInstance());

            // Returns false on every path: the work runs on its own threads, so the job is done.
            if (!ApiClient.isConfigured(Config.getInstance().agentId)) {
                return false;
            }

            if (TextUtils.isEmpty(Config.getInstance().userId)) {
                Logger.debug(TAG, "userid is Empty");
                new Thread(new RegisterUserJob(this)).start();
                new Thread(new UploadLogJob(this)).start();
            } else {
                Logger.debug(TAG, "Userid is Not Empty");
                new Thread(new UploadLogRetryJob(this)).start();
            }
        } catch (Exception e) {
            Logger.logException(TAG, "Exception = ", e);
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // finishing.
        return true;
    }
}
