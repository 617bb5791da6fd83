/*
 * Runnable that posts the registration payload to the register path; when uninstallFlag is set, it
 * then also sends the stored FCM token.
 */
package com.talvonix.android;

import org.json.JSONObject;

final class SendRegistrationTask implements Runnable {
    final JSONObject payload;
    final ResponseCallback callback;

    SendRegistrationTask(JSONObject json, ResponseCallback cb) {
        this.payload = json;
        this.callback = cb;
    }

    @Override
    public void run() {
        Logger.debug(ApiClient.TAG, "registerUser Thread start");
        // Set before the post starts; this class never clears it.
        ApiClient.registering = true;
        ApiClient.post(ApiClient.getServerUrl() + Config.getInstance().registerPath, this.payload, this.callback);
        try {
            // Runs after the post call returns. An exception from the token send is printed and
            // does not escape the thread.
            if(Config.getInstance().uninstallFlag){
                Logger.debug(ApiClient.TAG, "registerUser uninstallFlag = "+Config.getInstance().uninstallFlag);
                FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
            }else {
                Logger.debug(ApiClient.TAG, "registerUser uninstallFlag = "+Config.getInstance().uninstallFlag);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
