/*
 * Fetches the advertising ID in the background and stores it in Config.advertisingId. If the agent
 * still has no API key and the service is ready, it also asks AgentService to register again. The
 * lookup works like AdvertisingIdCheckTask: up to two calls to the Play services client, with "0"
 * when both fail.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

final class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
    final Context context;

    AdvertisingIdTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected String doInBackground(Void... params) {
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
        // Fallback when both lookups fail. Because it is non-empty, it still lets AgentService's
        // register action go ahead, since that action needs a non-empty advertisingId.
        String advertisingId = "0";
        try {
            if (idInfo != null) {
                Logger.debug(ApiClient.TAG, "getGoogleAdvertisingtID idInfo Not Null");
                advertisingId = idInfo.getId();
            } else{
                Logger.debug(ApiClient.TAG, "getGoogleAdvertisingtID idInfo is NULL ");
                try{
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context.getApplicationContext());
                    advertisingId = idInfo.getId();
                } catch (GooglePlayServicesNotAvailableException e1) {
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
        // Overwrites any earlier ID without comparing, whereas AdvertisingIdCheckTask compares
        // first.
        Config.getInstance().advertisingId = advertId;
        Logger.debug(ApiClient.TAG, "getGoogleAdvertisingtID onPostExecute advertisingID = " + Config.getInstance().advertisingId);
        Logger.verbose(ApiClient.TAG, "getGoogleAdvertisingtID advertId = " + advertId);
        // getInstance uses this context and the 10-second wait only if the service does not exist
        // yet; otherwise it returns the existing one. Registration is retried only when the
        // service is ready, because handleAction ignores the register action otherwise.
        if (TextUtils.isEmpty(Config.getInstance().apiKey) && AgentService.getInstance(context, 10).isReady()) {
            AgentService.getInstance(context, 10).handleAction("com.pepper.android.ACTION_REGISTER_USER");
            Logger.info(ApiClient.TAG, "getGoogleAdvertisingtID PAgent didn't initialized, try to register again.");
        }
    }
}
