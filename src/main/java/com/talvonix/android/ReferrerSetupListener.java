/*
 * Finishes the referrer connection that InstallReceiver2 starts. On an OK setup it reads the
 * referrer details and puts the click and install-begin timestamps into Config. When a referrer
 * string is present, it URL-decodes the string, saves it in Config and the database, and marks
 * AgentService as ready. It then splits the string with ReferrerParams and writes each parsed
 * field into PrefStore. The raw, undecoded referrer is kept on the receiver object.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

class ReferrerSetupListener implements InstallReferrerStateListener {
    final InstallReceiver2 receiver;
    final Context context;

    ReferrerSetupListener(InstallReceiver2 receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only the OK response code is handled; failures and disconnects are ignored.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails details = this.receiver.referrerClient.getInstallReferrer();
                // Assigned before the null check, so the receiver's field may end up null.
                this.receiver.installReferrer = details.getInstallReferrer();
                Config.getInstance().referrerClickTime = details.getReferrerClickTimestampSeconds();
                Config.getInstance().installBeginTime = details.getInstallBeginTimestampSeconds();
                Logger.debug(InstallReceiver2.TAG, "onReceive------  Referrer instal-------" + details.getInstallReferrer());
                Logger.debug(InstallReceiver2.TAG, "onReceive----- Referrer click time --------" + details.getReferrerClickTimestampSeconds());
                Logger.debug(InstallReceiver2.TAG, "onReceive------- Referrer install time ------" + details.getInstallBeginTimestampSeconds());
                if (this.receiver.installReferrer != null) {
                    // Turns %XX escapes and '+' into characters, so "a%3Db+c" becomes "a=b c". A
                    // malformed escape throws IllegalArgumentException, which the general catch
                    // logs, and every later step is skipped.
                    String decodedReferrer = URLDecoder.decode(this.receiver.installReferrer, "UTF-8");
                    Logger.debug(InstallReceiver2.TAG, "INSTALL_REFERRER=" + decodedReferrer);
                    Config.getInstance().referrer = decodedReferrer;
                    // This is the only place the timestamps set above are persisted; with a null
                    // referrer they stay only in memory.
                    AgentDatabase.getInstance().saveConfig(Config.getInstance());
                    // AgentService is fetched with 10 as its second argument, as in
                    // InstallReceiver2.register.
                    AgentService.getInstance(this.context, 10).markReady();
                    ReferrerParams params = new ReferrerParams(decodedReferrer);
                    String pkgName = params.pkgName;
                    String className = params.className;
                    String dataUrl = params.dataUrl;
                    String partnerId = params.partnerId;
                    String openId = params.openId;
                    String dlp = params.dlp;
                    String utmSource = params.utmSource;
                    // Each OK setup with a referrer replaces any earlier PrefStore on the
                    // receiver.
                    this.receiver.prefStore = new PrefStore(this.context);
                    this.receiver.prefStore.savePkgname(pkgName);
                    this.receiver.prefStore.saveClassname(className);
                    this.receiver.prefStore.saveDataurl(dataUrl);
                    // openId is stored through saveCampaign, and utmSource through saveMediaSource
                    // below, so the stored names differ from the parsed field names.
                    this.receiver.prefStore.saveCampaign(openId);
                    this.receiver.prefStore.savePartner(partnerId);
                    this.receiver.prefStore.saveDlp(dlp);
                    this.receiver.prefStore.saveMediaSource(utmSource);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Also catches failures from ReferrerParams and PrefStore, leaving the remaining
                // saves undone.
                Logger.logInfo(InstallReceiver2.TAG, "Failed to process INSTALL_REFERRER", e);
            }
        }

    }
}
