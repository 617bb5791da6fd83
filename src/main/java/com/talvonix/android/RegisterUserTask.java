/*
 * Runs user registration only when the network is available and Config has no user id, handing the
 * reply to RegisterResponseHandler; an existing user id makes it a no-op, and exceptions are only
 * logged.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

class RegisterUserTask extends BaseTask {
  String logTag = RegisterUserTask.class.getName();

  public RegisterUserTask(Context context) {
    super(context);
  }

  @Override
  public void execute() {
    try {
      if (ApiClient.isNetworkAvailable(context)) {
        if(TextUtils.isEmpty(Config.getInstance().userId)){
          Logger.logDebug(logTag, "Register user");
          ApiClient.registerUser(context, new RegisterResponseHandler(this));
        }
      } else {
        Logger.logWarn(logTag, "Register Network Unavailable");
      }
    } catch (Exception e) {
      Logger.logInfo(logTag, "Register Exception = "+e.getMessage());
    }
  }

}
