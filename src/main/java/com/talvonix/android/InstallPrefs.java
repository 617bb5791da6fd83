/*
 * Wraps a private SharedPreferences store opened in the constructor. load pushes the stored user
 * id, media source and version code into the shared Config, and caches the deep-link values in
 * this object's own fields. The getters return "" or 0 when a key is missing.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

// Reads values stored in the "IMH" shared preferences
public class InstallPrefs
{
    String prefsName = "IMH", readPrefTag="ReadPref";
    int prefsMode = Context.MODE_PRIVATE;
    Context context;
    boolean unusedFlag = false;
    private  SharedPreferences prefs;
    public InstallPrefs(Context context){
        this.context = context;
        // The context must be non-null here. The preferences handle is opened once and reused by
        // every getter.
        prefs = this.context.getSharedPreferences(prefsName, prefsMode);
    }

    public String getPrefC(){
        return prefs.getString("c", "");

    }
    public String getClassName(){
        return prefs.getString("classname", "");

    }
    public String getDataUrl(){
        return prefs.getString("dataurl", "");

    }
    public int getSdkVersion(){
        return prefs.getInt("sdk", 0);

    }
    public String getDlp(){
        return prefs.getString("dlp", "");

    }
    public String getPrefP(){
        return prefs.getString("p", "");

    }
    public String getPackageName(){
        return prefs.getString("pkgname", "");

    }
    public String getVersionCode(){
        return prefs.getString("vcode", "");

    }

    // The deep link that the install referrer saved, read by loadDeeplink.
    String pkgName = "", className = "", dataUrl = "", dlp = "", openId = "", partnerId = "";

    /**
     * Runs ids, then session, then deep link. Missing keys leave Config's media source and version
     * code as they were, while the user id and the deep-link fields end up empty.
     */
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
        // Only a non-empty stored value overwrites Config, so an earlier source is kept when none
        // is saved.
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
