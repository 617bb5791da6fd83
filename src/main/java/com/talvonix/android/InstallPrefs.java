package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

// Reads values stored in the "IMH" shared preferences
public class InstallPrefs
{
    String prefsName = "IMH", readPrefTag="ReadPref", result = "";
    int prefsMode = Context.MODE_PRIVATE, sdkVersion;
    Context context;
    boolean unusedFlag = false;
    private  SharedPreferences prefs;
    /**
     * Every getter reads the private "IMH" preferences and returns "" (or 0) when the key is
     * absent.
     */
    public InstallPrefs(Context context){
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, prefsMode);
    }

    public String getPrefC(){
        // result and sdkVersion are instance fields overwritten by every getter, so calls on one
        // shared instance share that state.
        result = "";
        result = prefs.getString("c", "");
        return result;

    }
    public String getClassName(){
        result = "";
        result = prefs.getString("classname", "");
        return result;

    }
    public String getDataUrl(){
        result = "";
        result = prefs.getString("dataurl", "");
        return result;

    }
    /**
     * "sdk" must be stored as an int; a string there makes getInt throw ClassCastException.
     */
    public int getSdkVersion(){
        sdkVersion = 0;
        sdkVersion = prefs.getInt("sdk", 0);
        return sdkVersion;

    }
    public String getDlp(){
        result = "";
        result = prefs.getString("dlp", "");
        return result;

    }
    public String getPrefP(){
        result = "";
        result = prefs.getString("p", "");
        return result;

    }
    public String getPackageName(){
        result = "";
        result = prefs.getString("pkgname", "");
        return result;

    }
    public String getVersionCode(){
        result = "";
        result = prefs.getString("vcode", "");
        return result;

    }

    // The deep link that the install referrer saved, read by loadDeeplink.
    String pkgName = "", className = "", dataUrl = "", dlp = "", openId = "", partnerId = "";

    public void load(){
        loadIds();
        loadSession();
        loadDeeplink();
    }

    /**
     * Restores the registered user id when Config has none.
     */
    public void loadIds(){
        if (TextUtils.isEmpty(Config.getInstance().userId)) {
            Config.getInstance().userId = prefs.getString("uid", "");
        }
    }

    public void loadSession(){
        String source = prefs.getString("source", "");
        if (!TextUtils.isEmpty(source)) {
            Config.getInstance().mediaSource = source;
        }
        String versionCode = getVersionCode();
        if (!TextUtils.isEmpty(versionCode)) {
            Config.getInstance().appVersionCode = versionCode;
        }
    }

    public void loadDeeplink(){
        pkgName = getPackageName();
        className = getClassName();
        dataUrl = getDataUrl();
        dlp = getDlp();
        openId = getPrefC();
        partnerId = getPrefP();
    }
}
