/*
 * Looks up the device's advertising ID off the main thread. Once the agent has an API key, it
 * compares that ID with the one stored in Config and reports and saves it only when it has
 * changed. doInBackground asks the Play services client at most twice and falls back to "0".
 * onPostExecute, which AsyncTask runs afterwards on the main thread, does the comparison and all
 * the writes.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

final class AdvertisingIdCheckTask extends AsyncTask<Void, Void, String> {
    final Context context;

    AdvertisingIdCheckTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null when the first lookup throws, which sends control into the second attempt
        // below.
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException e1) {
            e1.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Returned when both lookups fail, so onPostExecute then compares "0" against the stored
        // ID.
        String advertisingId = "0";
        try {
            if (idInfo != null ) {
                Logger.debug(ApiClient.TAG, "getGoogleAdvertisingtIDChk idInfo Not NULL");
                advertisingId = idInfo.getId();
            }else{
                Logger.debug(ApiClient.TAG, "getGoogleAdvertisingtIDChk idInfo NULL");
                try{
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
                    advertisingId = idInfo.getId();
                }  catch (GooglePlayServicesNotAvailableException e1) {
                    e1.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return advertisingId;
    }

    @Override
    protected void onPostExecute(String advertId) {
        Logger.verbose(ApiClient.TAG, "getGoogleAdvertisingtIDChk advertId = "+advertId);
        // Written on every run, even when there is no API key and nothing else happens.
        Config.getInstance().newAdvertisingId = advertId;
        // Without an API key nothing is compared, sent or saved. Example: the stored ID is "abc"
        // and both lookups failed, giving "0". The values differ, so "0" becomes advertisingId, is
        // sent with sendGaidToServer and is saved with the config.
        if (!TextUtils.isEmpty(Config.getInstance().apiKey)) {
            if (Config.getInstance().newAdvertisingId.equals(Config.getInstance().advertisingId)) {
                Logger.info(ApiClient.TAG, "getGoogleAdvertisingtIDChk onPostExecuteBoth - Same advertisingID");
            } else {
                Logger.info(ApiClient.TAG, "getGoogleAdvertisingtIDChk onPostExecute - Different advertisingID");
                Config.getInstance().advertisingId = Config.getInstance().newAdvertisingId;
                ApiClient.sendGaidToServer(advertId);
                AgentDatabase.getInstance().saveConfig(Config.getInstance());
            }
        }
    }
}
