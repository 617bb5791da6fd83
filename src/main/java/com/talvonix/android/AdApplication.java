/*
 * Starts background work when the service is started. It loads stored settings into the shared
 * Config and stops early when the agent id is not configured. Otherwise it launches a delayed
 * registration plus a log upload if there is no user id yet, or only a log upload if a user id is
 * present, each on a new thread.
 */
package com.talvonix.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class AdApplication extends Service {
    private String className = AdApplication.class.getName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Logger.verbose(className, "LogService started");
            // Config must be loaded before the checks below, because both of them read fields that
            // this call fills.
            AgentDatabase.getInstance().loadConfig(Config.getInstance());

            if (!ApiClient.isConfigured(Config.getInstance().agentId)) return super.onStartCommand(intent, flags, startId);

            if (TextUtils.isEmpty(Config.getInstance().userId)) {
                Logger.debug(className, "UserId is Empty");
                new Thread(new DelayedRegisterTask(this)).start();
                new Thread(new DelayedUploadLogTask60(this)).start();
            } else {
                Logger.verbose(className, "onStartCommand userid not Empty");
                new Thread(new DelayedUploadLogTask10(this)).start();
            }
        } catch (Exception e) {
            Logger.logException(className, "OnStartCommand Exception = ", e);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
