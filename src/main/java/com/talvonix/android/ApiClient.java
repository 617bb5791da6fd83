/*
 * Builds and sends the SDK's HTTP requests and keeps the helpers the other tasks share: date and
 * time strings, session IDs, referrer parsing, and reading app, device and user details into
 * JSON-ready objects. registerUser and uploadLogs assemble a payload from Config and the given
 * records on the calling thread, then hand it to a task on a new thread. The FCM token and
 * advertising ID paths go through post, which reports to a ResponseCallback. Shared state lives in
 * the Config singleton and in the static registering flag and gaidTimer. getAppInfo also writes
 * install source and install time into Config.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the TalvoNix back end and holds the helpers the tasks share.
 */
class ApiClient {
    static String TAG = "ApiClient";
    /**
     * Set by SendRegistrationTask once a registration is posted.
     */
    static boolean registering = false;
    static Timer gaidTimer;

    static boolean isConfigured(String appId) {
        // Null and "" both count as not configured.
        return !TextUtils.isEmpty(appId);
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service is missing, when there is no active network,
        // or when that network is not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * customHost, when set, takes the place of serverUrl.
     */
    static String getServerUrl() {
        if (TextUtils.isEmpty(Config.getInstance().customHost)) {
            return Config.getInstance().serverUrl;
        }
        return Config.getInstance().customHost;
    }

    static String getDate() {
        // A fresh SimpleDateFormat per call avoids sharing one, since the class is not
        // thread-safe. Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static String getTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Milliseconds since the epoch of a getDate and getTime pair; -1 when they do not parse.
     */
    static long combineDateTime(String date, String time) {
        try {
            // Parsed in the default time zone, the same one getDate and getTime format in, so a
            // pair taken from them round-trips to the current second with milliseconds dropped.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date + " " + time).getTime();
        } catch (ParseException e) {
            Logger.e(TAG, "combineDateTime Exception = ", e);
            return -1;
        }
    }

    static String generateSessionId() {
        // A random version-4 UUID in its 36-character hyphenated form; nothing is stored, so each
        // call gives a new ID.
        return UUID.randomUUID().toString();
    }

    /**
     * Splits a referrer such as "utm_source=a&utm_campaign=b" into its URL-decoded parameters.
     */
    static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Example: "a=1&b&=x&c=%3D" gives a→"1", b→"" and c→"=". The pair with an empty key is
        // dropped, and a repeated key keeps its last value in its first position. An empty query
        // gives an empty map, while a bad percent escape throws IllegalArgumentException.
        for (String pair : query.split("&")) {
            // Only the first '=' splits, so a value may itself contain '='.
            int index = pair.indexOf('=');
            String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
            if (!key.isEmpty()) {
                params.put(key, index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * The advertising ID check, run each time the app launches.
     */
    static void initOnLaunch(Context context) {
        new AdvertisingIdCheckTask(context).execute();
    }

    /**
     * The first log upload after launch; AgentService then repeats it every 15 minutes.
     */
    static void syncOnLaunch(Context context) {
        AgentService.getInstance(context, 10).handleAction("com.pepper.android.ACTION_UPLOAD_LOG");
    }

    /**
     * Reads the advertising ID into Config on the calling thread.
     */
    static void fetchAdvertisingId(Context context) {
        try {
            // Blocks while Play services answers, so it must not run on the main thread. Any
            // failure, including Play services being absent, leaves advertisingId as it was.
            Config.getInstance().advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).getId();
        } catch (Exception e) {
            Logger.e(TAG, "fetchAdvertisingId Exception = ", e);
        }
    }

    static AppInfo getAppInfo(Context context) {
        Config config = Config.getInstance();
        AppInfo app = new AppInfo();
        // agentId holds the app key given to PAgent.init.
        app.key = config.agentId;
        app.version = config.getAppVersion();
        app.versionCode = config.getAppVersionCode(context);
        app.packageName = context.getPackageName();
        try {
            PackageManager manager = context.getPackageManager();
            // Both lookups share one try, so if the installer lookup throws, the install time
            // fields keep their old values too. A null installer is stored as "".
            String installer = manager.getInstallerPackageName(app.packageName);
            config.installSource = installer == null ? "" : installer;
            PackageInfo info = manager.getPackageInfo(app.packageName, 0);
            // installEpoch keeps the raw milliseconds, and installTime holds the same moment as a
            // local "yyyy-MM-dd HH:mm:ss" string.
            config.installEpoch = info.firstInstallTime;
            config.installTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(info.firstInstallTime));
        } catch (Exception e) {
            Logger.e(TAG, "getAppInfo Exception = ", e);
        }
        return app;
    }

    static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo device = new DeviceInfo();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        device.model = Build.MODEL;
        device.brand = Build.BRAND;
        device.os = "Android";
        device.osVersion = Build.VERSION.RELEASE;
        // These pixel sizes follow the current orientation, so width and height swap when the
        // device turns.
        device.screenWidth = metrics.widthPixels;
        device.screenHeight = metrics.heightPixels;
        device.devDensity = metrics.densityDpi;
        device.language = Locale.getDefault().getLanguage();
        // The opt-out flag is sent as 1 or 0, not as a boolean.
        device.optOut = Config.getInstance().optOut ? 1 : 0;
        return device;
    }

    static UserInfo getUserInfo() {
        UserInfo user = new UserInfo();
        // A null userId is sent as ""; advertisingId is passed as is and may be null if the lookup
        // never succeeded.
        user.id = TextUtils.isEmpty(Config.getInstance().userId) ? "" : Config.getInstance().userId;
        user.advertisingId = Config.getInstance().advertisingId;
        user.deviceId = Config.getInstance().getDeviceId();
        return user;
    }

    static void registerUser(Context context, ResponseCallback callback) throws JSONException {
        // The payload is built on the caller's thread, so a JSONException reaches the caller and
        // nothing is sent. Only the post runs on the new thread, and its outcome comes back
        // through callback.
        JSONObject payload = new JSONObject();
        payload.put("app", getAppInfo(context).toJson());
        payload.put("device", getDeviceInfo(context).toJson());
        payload.put("user", getUserInfo().toJson());
        payload.put("referrer", new ReferrerParams(Config.getInstance().referrer).toJson());
        new Thread(new SendRegistrationTask(payload, callback)).start();
    }

    static void uploadLogs(Context context, List sessions, List events, List windows, List flows,
                           ResponseCallback callback) throws JSONException {
        // The four raw lists must hold SessionData, EventInfo, ActivityRecord and FlowEntry items
        // respectively; any other type throws ClassCastException before anything is sent. Empty
        // lists give empty arrays, not missing keys.
        Config config = Config.getInstance();
        // Attribution and custom fields are read from Config at call time, so the upload carries
        // the current values, not those from when the records were stored.
        AttributionInfo attribution = new AttributionInfo();
        attribution.channelId = config.channelId;
        attribution.clickId = config.clickId;
        attribution.id = config.campaignId;
        attribution.name = config.name;
        attribution.paid = config.paid;
        attribution.publisher = config.publisher;
        attribution.assists = config.assists;
        CustomData custom = new CustomData();
        custom.customOne = config.customOne;
        custom.customTwo = config.customTwo;
        custom.customThree = config.customThree;
        custom.customFour = config.customFour;
        custom.customFive = config.customFive;

        JSONArray sessionArray = new JSONArray();
        for (Object session : sessions) {
            sessionArray.put(((SessionData) session).toJson());
        }
        JSONArray eventArray = new JSONArray();
        for (Object event : events) {
            eventArray.put(((EventInfo) event).toJson());
        }
        JSONArray windowArray = new JSONArray();
        for (Object window : windows) {
            windowArray.put(((ActivityRecord) window).toJson());
        }
        JSONArray flowArray = new JSONArray();
        for (Object flow : flows) {
            flowArray.put(((FlowEntry) flow).toJson());
        }

        JSONObject payload = new JSONObject();
        payload.put("app", getAppInfo(context).toJson());
        payload.put("device", getDeviceInfo(context).toJson());
        payload.put("user", getUserInfo().toJson());
        payload.put("attribution", attribution.toJson());
        payload.put("custom", custom.toJson());
        payload.put("sessions", sessionArray);
        payload.put("events", eventArray);
        payload.put("windows", windowArray);
        payload.put("flows", flowArray);
        new Thread(new SendLogTask(payload, callback)).start();
    }

    /**
     * Posts the FCM token payload.
     */
    static void sendRequest(JSONObject payload, ResponseCallback callback) {
        // Uses the same host choice as every other request, with the token path from Config
        // appended.
        post(getServerUrl() + Config.getInstance().fcmTokenPath, payload, callback);
    }

    static void sendGaidToServer(String advertisingId) {
        try {
            JSONObject payload = new JSONObject();
            // A null userId leaves the user key out, since JSONObject.put with a null value
            // removes the key.
            payload.put("user", Config.getInstance().userId);
            payload.put("advertisingId", advertisingId);
            payload.put("appkey", Config.getInstance().agentId);
            new Thread(new GaidUploadTask(payload)).start();
        } catch (JSONException e) {
            Logger.e(TAG, "sendGaidToServer Exception = ", e);
        }
    }

    static void postGaid(JSONObject payload, ResponseCallback callback) {
        post(getServerUrl() + Config.getInstance().updateGaidPath, payload, callback);
    }

    static void onGaidUploaded(JSONObject result) {
        handleResponse(result);
    }

    /**
     * Sends Config.advertisingId through GaidFallbackTask after 30 seconds, on a fresh gaidTimer.
     */
    static void sendAdvertisingId(String advertisingId) {
        Logger.debug(TAG, "sendAdvertisingId advertisingId = " + advertisingId);
        // Cancelling the old timer first means repeated calls within 30 seconds restart the wait,
        // and only the last one fires.
        cancelTimer(gaidTimer);
        // A Timer runs its task on its own background thread, not on the main thread.
        gaidTimer = new Timer();
        gaidTimer.schedule(new GaidFallbackTask(), 30000L);
    }

    static void cancelTimer(Timer timer) {
        // Null is ignored, so the first sendAdvertisingId call works while gaidTimer is still
        // unset.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * A successful answer means the server took the app key, which then serves as apiKey.
     */
    static void handleResponse(JSONObject result) {
        // A missing "success" reads as false, so the empty object post passes on failure leaves
        // apiKey unchanged.
        if (result.optBoolean("success")) {
            Config.getInstance().apiKey = Config.getInstance().agentId;
        }
    }

    /**
     * POSTs the payload as JSON. The callback gets 0 when the server answered 200, else the HTTP
     * code, or -1 when it could not be reached, and the answer (empty when there is none).
     */
    static void post(String url, JSONObject payload, ResponseCallback callback) {
        // Starts at -1 so that any exception before a response code arrives, such as a refused
        // connection or a timeout, reports -1.
        int status = -1;
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Fifteen seconds each for connecting and for each read, so one call can block its
            // thread for a while.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset declared in Content-Type.
            out.write(payload.toString().getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            // Example: 200 maps to 0, while 201 or 404 pass through as is, so callers test for 0,
            // not 200.
            status = code == HttpURLConnection.HTTP_OK ? 0 : code;
            // Codes of 400 and up carry their body on the error stream, where getInputStream would
            // throw. getErrorStream may return null, hence the check.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // A body that is not a JSON object throws here; the catch then keeps status as the
                // HTTP code, but result stays empty.
                result = new JSONObject(body.toString("UTF-8"));
            }
        } catch (Exception e) {
            Logger.e(TAG, "post " + url + " Exception = ", e);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so the connection is released either way.
                connection.disconnect();
            }
        }
        // The callback runs once, after the connection is closed, on the thread that called post.
        callback.onResponse(status, result);
    }
}
