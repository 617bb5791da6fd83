/*
 * Lazily created singleton that opens a connection to the Play install referrer service.
 * ReferrerSetupListener reads the referrer once setup finishes. The register method then asks
 * AgentService to register the user.
 */
package com.talvonix.android;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;

public class InstallReceiver2 {
    public static String TAG = "InstallReceiverAPI";
    private static InstallReceiver2 instance;
    PrefStore prefStore;
    InstallReferrerClient referrerClient;
    String installReferrer;

    private InstallReceiver2() {
    }

    public static InstallReceiver2 getInstance() {
        if (instance == null) {
            instance = new InstallReceiver2();
        }

        return instance;
    }

    public void register(Context context) {
        try {
            this.referrerClient = InstallReferrerClient.newBuilder(context).build();
            this.referrerClient.startConnection(new ReferrerSetupListener(this, context));
        } catch (Exception e) {
            Logger.debug(TAG, "failed to process INSTALL_REFERRER", e);
        }

        // Runs as soon as startConnection returns, without waiting for the listener's result, and
        // also when building or connecting the client throws.
        AgentService.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
    }
}
