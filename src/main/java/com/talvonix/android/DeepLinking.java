/*
 * Handles an incoming deep-link URI by opening the app component it names, or by falling back to
 * the app's own launch activity. onCreate first loads InstallPrefs. It then reads the query
 * parameters pkgName, className, dataUrl, dlp, p and c, and passes the first three to deepLink.
 * When deepLink reports success, onDeepLinkCount records a re-engagement event and
 * Config.deepLinkFlag is set. The package, class and data URL kept in PrefStore are then blanked.
 * Exceptions inside the try blocks are logged and swallowed.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class DeepLinking extends Activity {

    private static String TAG = "DeepLinking";

    /**
     * Filled from the incoming URI's query parameters; getQueryParameter returns null for an
     * absent key, so these can be null after onCreate reads them.
     */
    String dlpkgName = "";
    String dlclassName = "";
    String dldataUrl = "";
    String dlp = "";

    String openId = "";
    String partnerId = "";
    /**
     * Result of the last deepLink call; it gates both the event count and the clearing of saved
     * values.
     */
    boolean isSuccess = false;


    PrefStore savePref;
    InstallPrefs readPref;
    Context context;

    /**
     * Starts packageName/className as an explicit ACTION_VIEW intent, with data as its URI and as
     * the extra TalvoNixDataUrl, and returns true only after startActivity has returned. A target
     * that does not resolve, or is not exported, yields false with no launch and no fallback. Only
     * an exception thrown while building or starting the intent switches to the app's own launch
     * intent, and the result is still false then. The outer Throwable catch swallows failures of
     * that fallback itself.
     */
    private static boolean deepLink(Context context, String packageName, String className, String data) {
        boolean isSuccess = false;
        try {
            try {
                Intent mIntent = new Intent(Intent.ACTION_VIEW,
                        data == null ? null : Uri.parse(data));
                mIntent.setClassName(packageName, className);
                // FLAG_ACTIVITY_NEW_TASK lets the target start from any Context, not only an
                // Activity, and places it in its own task.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only an exported activity, one that any caller could open itself, is opened
                ActivityInfo target = mIntent.resolveActivityInfo(context.getPackageManager(), 0);
                if (target != null && target.exported) {
                    mIntent.putExtra("TalvoNixDataUrl", data);
                    context.startActivity(mIntent);
                    isSuccess = true;
                }

            } catch (Exception e) {
                Logger.logWarn(TAG, "DeepLinkService Exception = " + e.getMessage());
                //If the target activity cannot be opened, open the default launch activity of the application
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    Logger.logInfo(TAG,"Class not found - start intent");
                    context.startActivity(launchIntent);//null pointer check in case package name was not found
                }else {
                    Logger.logWarn(TAG,"Class not found and Intent also didn't fire");
                }
            }
        }catch (Throwable e) {
        }
        return isSuccess;
    }
    /**
     * Sends a _reengagement event with campaignOpenId and partnerId, then calls PAgent.flush.
     * Nothing is sent when openId is null or empty, while a null partnerId is put into the map as
     * is.
     */
    public static void onDeepLinkCount(Context context, String openId, String partnerId) {
        try {
            if (!TextUtils.isEmpty(openId)) {
                Map<String, String> eventList = new HashMap<>();
                eventList.put("campaignOpenId", openId);
                eventList.put("partnerId", partnerId);
                PAgent.onEvent("_reengagement", eventList);
                PAgent.flush();
            }
        }catch (Exception e){
            Logger.logInfo(TAG, "onDeepLinkCount Exception", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deeplinkdemo);
        context = this;

        try {
            String referrer = Config.getInstance().referrer;

            // All four InstallPrefs loads run before the intent is read; a failure in any of them
            // skips all link handling and goes to the final catch.
            readPref = new InstallPrefs(context);
            savePref = new PrefStore(context);
            readPref.load();
            readPref.loadIds();
            readPref.loadSession();
            readPref.loadDeeplink();

            Intent intent = getIntent();
            String action = intent.getAction();
            Uri uri = intent.getData();

            Logger.logInfo(TAG, "URI = " + uri);
            Logger.logDebug(TAG, "Action = " + action);
            Logger.logDebug(TAG, "Intent = " + intent);

            if (uri != null) {
                Logger.logInfo(TAG, "uri != null and Action view");

                dlpkgName = uri.getQueryParameter("pkgName");
                dlclassName = uri.getQueryParameter("className");
                dldataUrl = uri.getQueryParameter("dataUrl");
                dlp = uri.getQueryParameter("dlp");
                partnerId = uri.getQueryParameter("p");
                openId = uri.getQueryParameter("c");
                Logger.logDebug(TAG, "PackageName = " + dlpkgName);
                Logger.logDebug(TAG, "ClassName = " + dlclassName);
                Logger.logDebug(TAG, "Data = " + dldataUrl);
                Logger.logDebug(TAG, "DLP = " + dlp);
                Logger.logDebug(TAG, "Openid = " + openId);
                Logger.logDebug(TAG, "Partner id = " + partnerId);


                // Both pkgName and className must be non-empty; dataUrl may be null, in which case
                // deepLink sends an intent with no data.
                if(!TextUtils.isEmpty(dlpkgName) && !TextUtils.isEmpty(dlclassName)) {
                    Logger.logDebug(TAG, "PackageName not Empty");

                    isSuccess = deepLink(context, dlpkgName, dlclassName, dldataUrl);

                    if (isSuccess) {

                        onDeepLinkCount(context, openId, partnerId);

                        // Blanks the package, class and data URL that InstallReceiver stored from
                        // the install referrer; the campaign, partner and dlp keys are left as
                        // they are.
                        Config.getInstance().deepLinkFlag = true;
                        Logger.logInfo(TAG, "Reset Values Deferred Deeplink");
                        savePref.savePkgname("");
                        savePref.saveClassname("");
                        savePref.saveDataurl("");
                    }else {
                        Logger.logWarn(TAG, "Deeplink count not increased");
                    }

                } else {
                    Logger.logWarn(TAG, "Class or Package Empty");
                    try {
                        // Resolves the launch activity's class name into a Class so an explicit
                        // intent can carry dataUrl as TalvoNixDataUrl. If there is no launch
                        // intent, the resulting NullPointerException is not caught here and falls
                        // to the outer handler, which only logs it.
                        final Intent launchIntent = new Intent(DeepLinking.this ,Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName()));
                        launchIntent.putExtra("TalvoNixDataUrl", dldataUrl);
                        startActivity(launchIntent);
                    }catch (ClassNotFoundException e){
                        Logger.logWarn(TAG, "Launch Application Exception" +e.getException());
                        e.printStackTrace();
                    }
                }

            } else {
                // With no data URI, the activity acts as a plain launcher and forwards to the
                // app's launch activity.
                Logger.logInfo(TAG, "URI Null or Action View Null ");

                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, so the null check avoids starting a null intent.
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    Logger.logInfo(TAG, "Launch Application Intent Not Null");
                    context.startActivity(launchIntent);//null pointer check in case package name was not found
                } else {
                    Logger.logWarn(TAG, "Launch Application Intent Null");
                }
            }
        }catch (Exception e){
            Logger.logWarn(TAG,"Deep Linking Exception = "+e.getMessage());
        }

    }
}
