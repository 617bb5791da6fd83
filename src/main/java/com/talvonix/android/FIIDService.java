/*
 * Keeps the current FCM token in Config and provides a static path to upload it. onNewToken stores
 * the token, sets Config.uninstallFlag and saves the config. sendRegistrationToServer either
 * builds a JSON body with user, token, app key and version data and hands it to UploadTask on a
 * new thread, or schedules TokenRetryTask on a shared static Timer. It takes the retry path when a
 * prerequisite is missing or a sent flag is set.
 */
package com.talvonix.android;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Timer;

import org.json.JSONObject;

/**
 * Receives refreshed FCM tokens and uploads them to the server
 */
public class FIIDService extends FirebaseMessagingService {

  private static final String TAG = "FIIDService";
  private static int fcm_initial_time = 30;

  static boolean tokenSent = false;

  /**
   * Static Timers are shared by every caller, and each one runs its tasks on a single background
   * thread.
   */
  final static Timer tokenWaitTimer = new Timer();
  final static Timer retryTimer = new Timer();

  static int tokenWaitSeconds = 30;
  static int retrySeconds = 30;

  static void sendRegistrationToServer(String token) {

    try {
      String userId = Config.getInstance().userId;
      String appKey = Config.getInstance().agentId;


      // Any empty userId, agent key or stored token, or either sent flag, defers the upload; with
      // tokenWaitSeconds at 30, the retry is scheduled 30000 ms later.
      if(TextUtils.isEmpty(userId)||TextUtils.isEmpty(appKey)||TextUtils.isEmpty(Config.getInstance().fcmToken)
              ||Config.getInstance().fcmTokenSent ||tokenSent){
        try {
          tokenWaitTimer.schedule(new TokenRetryTask(), tokenWaitSeconds * 1000);

        }catch (Exception e) {
          Logger.logWarn(TAG, "Upload Fcm token failed: New : " + e.getMessage());
        }
      }else {

        JSONObject params = new JSONObject();

        params.put("user", userId);
        params.put("token", token);
        params.put("appkey", appKey);
        params.put("version", Config.getInstance().getAppVersion());
        params.put("versioncode", Config.getInstance().appVersionCode);

        new Thread(new UploadTask(params)).start();
      }
    }catch (Exception e) {
      Logger.logInfo(TAG, "Upload Fcm token failed: ", e);
    }
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);

    try {
      //assign the Fcm registered Token to Fcm Token Config value
      Config.getInstance().fcmToken = token;
      //logs print for debug
      Logger.logInfo(TAG, "onTokenRefresh Refreshed token : " + Config.getInstance().fcmToken);
      //set the tokeRefreshed Config value
      Config.getInstance().uninstallFlag = true;
      //save the updated config
      AgentDatabase.getInstance().saveConfig(Config.getInstance());

    }catch (Exception e) {
      e.printStackTrace();
      Logger.logInfo(TAG,"Exception onTokenRefresh",e);
    }
  }
}
