/*
 * Forwards an install-referrer broadcast to this app's other receivers for that action, then
 * handles it itself.
 */
package com.talvonix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class MultiInstallReceiver extends InstallReceiver {
    private String TAG = MultiInstallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
        for (ResolveInfo resInfo : pkgAppsList) {
            String action = intent.getAction();
            // Skips receivers in other packages, this class itself, and every receiver when the
            // intent is not the install-referrer action. Each remaining receiver is created by
            // reflection through its no-argument constructor. Any failure is logged and does not
            // stop the loop or processReferrer.
            if (!resInfo.activityInfo.packageName.equals(context.getPackageName()) || !"com.android.vending.INSTALL_REFERRER".equals(action) || MultiInstallReceiver.class.getName().equals(resInfo.activityInfo.name)) {
                continue;
            }
            try {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(resInfo.activityInfo.name).newInstance();
                receiver.onReceive(context, intent);
            } catch (Throwable ex) {
                Logger.error(TAG, "Failed to broadcast again", ex);
            }
        }
        processReferrer(context, intent);
    }
}
