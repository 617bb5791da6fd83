/*
 * Holds the agent's shared settings and state in one lazily created object reached through
 * getInstance; tasks read and write its fields directly. The constructor sets the defaults. The
 * helpers read the app version, version code and device ID from the Android context and cache them
 * in fields. The send tasks append the server paths here to ApiClient.getServerUrl().
 */
package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;

class Config {
    /**
     * null until set, and getApiKey turns null or empty into "". AdvertisingIdTask retries
     * registration only while this is empty, and AdvertisingIdCheckTask reports a changed ID only
     * when it is set.
     */
    String apiKey = null;
    String appName;
    String appVersionCode;
    String agentId;
    private static Config instance;
    final String sdkVersion = "4.1.5";
    final String sdkVersionFull = "4.1.5" + "_29Feb20";
    /**
     * Must be set before getAppVersion or getDeviceId is called, because both dereference it.
     */
    Context appContext;

    HashMap<String, String> attributes;
    SessionData session;
    FlowEntry flowEntry;
    SessionTracker tracker;
    String deviceId;
    /**
     * Starts as "", and AgentService registers only once it is non-empty. AdvertisingIdTask sets
     * it; AdvertisingIdCheckTask replaces it when a newly fetched ID differs.
     */
    String advertisingId;
    /**
     * Latest ID fetched by AdvertisingIdCheckTask, compared against advertisingId.
     */
    String newAdvertisingId;
    String referrerUrl;
    boolean initialized;
    HashSet<String> uniqueKeys;
    int maxRetry;
    int flushCount;
    int eventCount;
    int retryCount;
    int sendCount;
    int pendingCount;
    int failedCount;
    Long sessionStartTime;
    Long sessionEndTime;
    int configState;
    String customHost;
    String locale;
    int campaignId;
    String adSetName;
    String adName;
    String deviceModel;
    String sessionKey;
    String carrier;
    String mediaSource;
    String referrer;
    String installSource;
    String installTime;
    long installEpoch;
    Boolean trackingEnabled;
    Boolean fcmEnabled;
    Long lastSessionTime;
    Boolean debugEnabled;
    Boolean sessionFlag;
    String userIdentifier;
    int batchSize;
    int sessionTimeoutSec;
    int retryLimit;
    String clientId;
    Long startTime;
    String fcmToken;
    Boolean uninstallFlag;
    long lastInstallTime;
    long lastOpenTime;
    long lastActiveTime;
    long lastEventTime;
    Boolean installFlag;
    Boolean pendingFlag;
    String referrerData;
    Boolean optOut;
    String defaultValue;
    int fraudCode;
    int logCount;
    int uploadCount;
    int versionIndex;
    boolean sessionActive;
    boolean debugMode;
    String appVersion;
    String updateApp;
    int reinstall;

    // The other AgentConfig columns, kept as saveConfig and loadConfig name them.
    String userId;
    String logUploadUrl;
    boolean calledBrowser;
    boolean fcmTokenSent;
    boolean deepLinkFlag;
    boolean isEventAlreadyFired;
    int channelId;
    int paid;
    String clickId;
    String name;
    int ecount;
    int ecountCounting;
    int ecountComputing;
    int ecountUnique;
    int ecountUniqueCus;
    int ecountUniquePer;
    int eventCountRevenue;
    String customOne;
    String customTwo;
    String customThree;
    String customFour;
    String customFive;
    boolean isEventPermFired;
    int isFraud;
    String fingerprintId;
    String publisher;
    long openTime = -1;
    boolean isFirstLaunch;
    String sdkShutdown;
    String regUploadUrl;
    String baseUrl;
    String assists;
    int sdkStatus;
    String baseUrlUpdate;

    boolean registerDone;
    long referrerClickTime;
    long installBeginTime;
    String sessionId;
    ActivityRecord currentActivity;
    /**
     * flowId of the AgentFlow row that addFlow inserted last.
     */
    int currentFlowId;
    int flowCount;
    /**
     * findAllFlow returns the flows stored before this time: all of them.
     */
    long flowExpiryTime = Long.MAX_VALUE;
    HashMap<String, String> eventDates = new HashMap<String, String>();
    long uniqueCusIntervalSeconds;
    int dbVersion = 1;


    /**
     * LogUploadRetryTask sends no immediate uploads when agentId equals agentIdH or agentIdI.
     */
    String agentIdH = "<APP_KEY_1>";
    String agentIdI = "<APP_KEY_2>";
    String agentIdQ = "<APP_KEY_3>";
    private static String TAG = "Config";
    String sessionToken;
    String userToken;

    String serverUrl;
    /**
     * Each path is appended to ApiClient.getServerUrl(): registerPath by SendRegistrationTask and
     * logPath by SendLogTask.
     */
    String registerPath = "/intf/a/1/new";
    String logPath = "/intf/a/1/log";
    String fcmTokenPath = "/intf/a/1/fcmtoken";
    String updateGaidPath = "/intf/a/1/updategaid";

    /**
     * Private, so getInstance is the only way to obtain the object. Counters start at 0, and
     * several numeric fields such as campaignId, fraudCode and reinstall start at -1. The JSON
     * builders send these defaults as they are.
     */
    private Config() {
        batchSize = 24;
        agentId = null;
        mediaSource = "Organic";
        referrer = null;
        trackingEnabled = true;
        defaultValue = "0";
        sessionTimeoutSec = 30;
        initialized = false;
        startTime = 0L;
        uniqueKeys = new HashSet<String>();
        attributes = new HashMap<String, String>();
        uninstallFlag = false;
        installFlag = false;
        pendingFlag = false;
        fcmToken = "";
        advertisingId = "";
        newAdvertisingId = "";
        installSource = "";
        installTime = "";
        installEpoch = -1;
        lastInstallTime = -1;
        lastOpenTime = -1;
        lastActiveTime = -1;
        optOut = false;
        fcmEnabled = false;
        debugEnabled = false;
        userIdentifier = "";
        retryLimit = -1;
        referrerData = "";
        versionIndex = -1;
        clientId = "";
        fraudCode = -1;
        logCount = 0;
        sessionKey = "";
        campaignId = -1;
        uploadCount = 0;
        debugMode = false;
        maxRetry = 0;
        flushCount = 0;
        eventCount = 0;
        retryCount = 0;
        sendCount = 0;
        pendingCount = 0;
        failedCount = 0;
        deviceModel = "";
        carrier = "";
        appName = "";
        locale = "";
        referrerUrl = "";
        deviceId = "";
        appVersion = "";
        sessionActive = false;
        sessionToken = "";
        userToken = "";
        serverUrl = "https://log2-stg.analytics.example";
        customHost = "";
        reinstall = -1;
        adSetName = "";
        adName = "";
        updateApp = "";

    }


    /**
     * Returns bit i of number, counting from 0 at the lowest bit. Example: 6 is 110 in binary, so
     * getBit(6, 1) shifts it to 11 and masks to 1, and getBit(6, 0) gives 0.
     */
    public static int getBit(int number, int i) {
        return (number >> i) & 1;
    }

    /**
     * Example: 6 gives "110"; a negative value gives all 32 two's-complement digits.
     */
    public static String toBinary(int var) {
        Logger.verbose(TAG, "Call convertIntoBinary");
        return Integer.toBinaryString(var);
    }

    /**
     * Creates the object on the first call; every later call returns that same object.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public static String getApiKey() {
        if (TextUtils.isEmpty(getInstance().apiKey)) {
            return "";
        } else {
            return getInstance().apiKey;
        }
    }

    /**
     * Returns "1.0" when the package is not found.
     */
    public String getAppVersion() {
        String appVersion = "1.0";
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getAppVersion Exception = ", e);
        }
        return appVersion;
    }

    /**
     * Returns "1" if the lookup fails, and sets appVersionCode to the returned value on every
     * path.
     */
    public String getAppVersionCode(Context context) {
        String versionCode = "1";
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);

            // If saving throws after the read, the read code is still returned, because
            // versionCode was already assigned.
            PrefStore prefStore = new PrefStore(context);
            prefStore.saveVersionCode(versionCode);
            appVersionCode = versionCode;
        } catch (Exception e) {
            Logger.error(TAG, "getAppVersionCode Exception = ", e);
        }
        appVersionCode = versionCode;
        return versionCode;
    }

    /**
     * Returns the ANDROID_ID setting Base64-encoded from its UTF-8 bytes and also stores it in the
     * singleton's deviceId. If ANDROID_ID is empty, it stores and returns "". If encoding fails,
     * it returns "" and leaves deviceId unchanged.
     */
    public String getDeviceId() {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            getInstance().deviceId = "";
            return "";
        }
        try {
            // Base64.DEFAULT wraps long output and ends the text with a newline, so the stored
            // value carries that newline.
            String encodedId = Base64.encodeToString(androidId.getBytes("UTF-8"), Base64.DEFAULT);
            getInstance().deviceId = encodedId;
            return encodedId;
        } catch (Exception e) {
            Logger.info(TAG, "getDeviceId Exception = " + e.getMessage());
        }
        return "";
    }


}
