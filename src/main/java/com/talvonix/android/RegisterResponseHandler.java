/*
 * Applies the server's reply to a registration request to Config and persists it. Status 0 marks
 * registration done. If the body also has success true, user id, attribution numbers, custom
 * fields, fraud flag, fingerprint, publisher, reinstall and assists are copied into Config, each
 * followed by saveConfig. An advertising id is fetched and sent when the reply lacks one. Any
 * non-zero status passes the body to ApiClient.handleResponse and still marks registration done.
 */
package com.talvonix.android;

import android.text.TextUtils;

import org.json.JSONObject;

class RegisterResponseHandler implements ResponseCallback {
  /**
   * Supplies the log tag, plus the Context used to store the user id and fetch the advertising id.
   */
  final RegisterUserTask owner;

  RegisterResponseHandler(RegisterUserTask owner) {
    this.owner = owner;
  }

  @Override
  public void onResponse(int statusCode, JSONObject result) {
    Logger.logDebug(owner.logTag, "ServerResponse = " + result);
    Logger.logInfo(owner.logTag, "ServerStatuscode = "+ statusCode);

    // registerDone is set here even when success is false or missing.
    if(statusCode == 0) {
      Config.getInstance().registerDone = true;
      AgentDatabase.getInstance().saveConfig(Config.getInstance());

      // optBoolean gives false when the body lacks success, so such a reply is only logged.
      if (result.optBoolean("success")) {


        // optString returns an empty string and optInt returns 0 for missing keys, so the has
        // checks below are what tell an absent number apart from a real 0.
        String userId = result.optString("userId");
        String advertisingId = result.optString("advertisingId");
        int paid = result.optInt("paid");
        int campaignId = result.optInt("campaignId");
        int channelId = result.optInt("channelId");
        String name = result.optString("name");
        String clickId =  result.optString("clickId");
        int isFraud =  result.optInt("isFraud");
        String fingerprintId =  result.optString("fingerprintId");
        String publisher =  result.optString("publisher");
        String customOne =  result.optString("custom_one");
        String customTwo =  result.optString("custom_two");
        String customThree =  result.optString("custom_three");
        String customFour =  result.optString("custom_four");
        String customFive =  result.optString("custom_five");
        int reinstall =  result.optInt("reinstall");
        String assists =  result.optString("assists");

        // An empty userId leaves any earlier Config.userId in place; a non-empty one is also
        // copied to PrefStore under uid.
        if (!TextUtils.isEmpty(userId)) {
          Config.getInstance().userId = userId;
          AgentDatabase.getInstance().saveConfig(Config.getInstance());


          Logger.logInfo(owner.logTag, "Initialized UserId = " + userId);

          PrefStore savePref = new PrefStore(owner.context);
          savePref.saveUserId(userId);

        }

        // Absent numeric keys become -1 rather than 0: a reply with only success and channelId 7
        // gives channelId 7, campaignId -1, paid -1, reinstall -1 and isFraud 0.
        if (result.has("channelId")) {
          Config.getInstance().channelId = channelId;
        }else {
          Config.getInstance().channelId = -1;
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (result.has("campaignId")) {
          Config.getInstance().campaignId = campaignId;
        }else {
          Config.getInstance().campaignId = -1;
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (result.has("paid")) {
          Config.getInstance().paid = paid;
        }else {
          Config.getInstance().paid = -1;
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        // String fields are overwritten every time, with an empty string when the reply omits
        // them, so values from an earlier registration do not survive.
        if (!TextUtils.isEmpty(clickId)) {
          Config.getInstance().clickId = clickId;
        }else {
          Config.getInstance().clickId = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (!TextUtils.isEmpty(name)) {
          Config.getInstance().name = name;
        }else {
          Config.getInstance().name = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());


        if (!TextUtils.isEmpty(customOne)) {
          Config.getInstance().customOne = customOne;
        }else {
          Config.getInstance().customOne = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (!TextUtils.isEmpty(customTwo)) {
          Config.getInstance().customTwo = customTwo;
        }else {
          Config.getInstance().customTwo = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (!TextUtils.isEmpty(customThree)) {
          Config.getInstance().customThree = customThree;
        }else {
          Config.getInstance().customThree = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());


        if (!TextUtils.isEmpty(customFour)) {
          Config.getInstance().customFour = customFour;
        }else {
          Config.getInstance().customFour = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (!TextUtils.isEmpty(customFive)) {
          Config.getInstance().customFive = customFive;
        }else {
          Config.getInstance().customFive = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        // Only isFraud defaults to 0 rather than -1 when the key is missing.
        if (result.has("isFraud")) {
          Config.getInstance().isFraud = isFraud;
        }else {
          Config.getInstance().isFraud = 0;
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (!TextUtils.isEmpty(fingerprintId)) {
          Config.getInstance().fingerprintId = fingerprintId;
        }else {
          Config.getInstance().fingerprintId = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (!TextUtils.isEmpty(publisher)) {
          Config.getInstance().publisher = publisher;
        }else {
          Config.getInstance().publisher = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (result.has("reinstall")) {
          Config.getInstance().reinstall = reinstall;
        }else {
          Config.getInstance().reinstall = -1;
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        if (!TextUtils.isEmpty(assists)) {
          Config.getInstance().assists = assists;
        }else {
          Config.getInstance().assists = "";
        }
        AgentDatabase.getInstance().saveConfig(Config.getInstance());

        // Only when the reply has no advertisingId does the client fetch one, and it sends that
        // value only if Config then holds a non-empty one.
        if (TextUtils.isEmpty(advertisingId)) {

          ApiClient.fetchAdvertisingId(owner.context);
          //setting the advertisingId
          if (!TextUtils.isEmpty(Config.getInstance().advertisingId)) {
            ApiClient.sendAdvertisingId(Config.getInstance().advertisingId);

          } else {
            Logger.logInfo(owner.logTag,
                    "Register advertisingId Config is empty =" + Config.getInstance().advertisingId);
          }
        } else {
          Logger.logInfo(owner.logTag, "Register advertisingId is empty =" + advertisingId);
        }

        // Called on the success path after every field is saved; a status-0 reply without success
        // skips it.
        ApiClient.handleResponse(result);

      } else {
        Logger.logInfo(owner.logTag, "Register Response is not success");
      }
    }else{

      // A non-zero status skips field parsing, and no success check is made.
      ApiClient.handleResponse(result);
      Logger.logInfo(owner.logTag, "Register Status Code not 0");
      Config.getInstance().registerDone = true;
      AgentDatabase.getInstance().saveConfig(Config.getInstance());

    }



  }
}
