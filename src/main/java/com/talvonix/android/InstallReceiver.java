/*
 * Receives the install referrer broadcast and saves the decoded referrer in Config. It then marks
 * AgentService ready and stores the deep-link and attribution fields parsed by ReferrerParams in
 * PrefStore. It also opens an InstallReferrerClient connection whose callbacks go to
 * ReferrerListenerForReceiver. Registration is requested at the end of every call, including when
 * the referrer is missing or processing throws.
 */
package com.talvonix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.installreferrer.api.InstallReferrerClient;

import java.net.URLDecoder;

public class InstallReceiver extends BroadcastReceiver {

  String TAG = this.getClass().getName();
  private PrefStore savePref;
  InstallReferrerClient mReferrerClient;

  @Override
  public void onReceive(Context context, Intent intent) {
    processReferrer(context, intent);
  }

  protected void processReferrer(Context context, Intent intent) {

    try {

      mReferrerClient = InstallReferrerClient.newBuilder(context).build();
      mReferrerClient.startConnection(new ReferrerListenerForReceiver(InstallReceiver.this));
      // Extract referrer from intent
      String referrer = intent.getStringExtra("referrer");

      if (referrer != null) {
        // URL-decodes the extra, so pkgName%3Dx%26c%3D5 becomes pkgName=x&c=5 for ReferrerParams;
        // a malformed escape throws and is caught below.
        referrer = URLDecoder.decode(referrer, "UTF-8");
        Logger.logInfo(TAG, "INSTALL_REFERRER=" + referrer);
        Config.getInstance().referrer = referrer;
        AgentDatabase.getInstance().saveConfig(Config.getInstance());


        // Ready is marked only after a non-null referrer has been saved to Config.
        AgentService.getInstance(context, 10).markReady();

        ReferrerParams referrerParams = new ReferrerParams(referrer);

        String pkgname = referrerParams.pkgName;
        String classname = referrerParams.className;
        String dataurl = referrerParams.dataUrl;
        String partner = referrerParams.partnerId;
        String campaign = referrerParams.openId;
        String dlp = referrerParams.dlp;
        // PrefStore's source key takes the utm_source value.
        String mediasource = referrerParams.utmSource;
        savePref = new PrefStore(context);
        savePref.savePkgname(pkgname);
        savePref.saveClassname(classname);
        savePref.saveDataurl(dataurl);
        savePref.saveCampaign(campaign);
        savePref.savePartner(partner);
        savePref.saveDlp(dlp);
        savePref.saveMediaSource(mediasource);

      }
    } catch (Exception e) {
      Logger.logInfo(TAG, "Failed to process INSTALL_REFERRER", e);
    }
    // Trigger user registration
    AgentService.getInstance(context, 10)
            .handleAction("com.pepper.android.ACTION_REGISTER_USER");
  }

}
