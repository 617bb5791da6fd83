/*
 * Install-referrer listener bound to an InstallReceiver. When setup reports OK, it copies the
 * click and install-begin timestamps, both in seconds, from the receiver's client into the shared
 * Config and logs them together with the referrer string. Unlike ReferrerSetupListener, it does
 * not decode, store or persist the referrer itself, and it never calls saveConfig.
 */
package com.talvonix.android;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

class ReferrerListenerForReceiver implements InstallReferrerStateListener {
    final InstallReceiver receiver;

    ReferrerListenerForReceiver(InstallReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Any response code but OK leaves Config untouched.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                // A RemoteException here is only printed, and Config keeps whatever timestamps it
                // already held.
                ReferrerDetails details = this.receiver.mReferrerClient.getInstallReferrer();
                Config.getInstance().referrerClickTime = details.getReferrerClickTimestampSeconds();
                Config.getInstance().installBeginTime = details.getInstallBeginTimestampSeconds();
                Logger.info(this.receiver.TAG, "onReceive - Referrer instal = " + details.getInstallReferrer());
                Logger.info(this.receiver.TAG, "onReceive - Referrer click time = " + details.getReferrerClickTimestampSeconds());
                Logger.info(this.receiver.TAG, "onReceive - Referrer install time = " + details.getInstallBeginTimestampSeconds());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }
}
