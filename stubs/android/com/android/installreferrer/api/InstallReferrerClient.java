/*
 * Stand-in for the Play Install Referrer library, which is not served here. It answers with the
 * referrer the store holds for this install, read from the system property
 * "installreferrer.referrer" (the click time, in seconds, from "installreferrer.clickSeconds");
 * with no referrer it answers SERVICE_UNAVAILABLE.
 */
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }

    private final Context context;
    private ReferrerDetails details;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        String referrer = System.getProperty("installreferrer.referrer");
        if (referrer == null || referrer.isEmpty()) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
            return;
        }
        long installBegin = 0;
        try {
            installBegin = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Exception e) {
            // the package is unknown to the package manager: the install time stays unknown
        }
        details = new ReferrerDetails(referrer, Long.getLong("installreferrer.clickSeconds", 0L), installBegin);
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() throws android.os.RemoteException {
        if (details == null) {
            throw new android.os.RemoteException("not connected");
        }
        return details;
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }
}
