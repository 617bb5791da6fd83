/*
 * Writes attribution, deep-link and identity values to the private SharedPreferences file IMH, one
 * key per setter. Each save method resets saveSucceeded, writes one key with a synchronous commit
 * and stores the commit result in saveSucceeded, so that flag reflects only the most recent save.
 * clearAll removes eleven keys in one asynchronous apply.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    /**
     * Fetched once in the constructor; every save method writes through this instance.
     */
    private SharedPreferences prefs;
    String prefsName = "IMH";
    int prefsMode = Context.MODE_PRIVATE;
    Context context;
    /**
     * False before any save or after a failed commit; clearAll does not change it.
     */
    boolean saveSucceeded = false;
    String logTag = "SavePref";

    public PrefStore(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, prefsMode);



    }
    /**
     * Re-reads the preferences and removes every key in a single editor; apply returns before the
     * write reaches disk, unlike the commit used by the setters.
     */
    public void clearAll() {

        prefs = this.context.getSharedPreferences(prefsName, prefsMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pkgname");
        editor.remove("classname");
        editor.remove("dataurl");
        editor.remove("dlp");
        editor.remove("c");
        editor.remove("p");
        editor.remove("time");
        editor.remove("source");
        editor.remove("sdk");
        editor.remove("uid");
        editor.remove("vcode");
        editor.apply();
    }

    /**
     * Stored as an int under sdk; every other setter stores a String.
     */
    public void saveDbVersion(int value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sdk", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveDbVersion - Value = "+value);
    }

    public void saveUserId(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveTalvoNixUserId - Value = "+value);
    }

    /**
     * The campaign id goes under key c, matching the c query parameter; savePartner uses p the
     * same way.
     */
    public void saveCampaign(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("c", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveCampaign - Value = "+value);
    }

    public void saveClassname(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("classname", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveClassname - Value = "+value);
    }

    public void saveDataurl(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dataurl", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveDataurl - Value = "+value);
    }

    public void saveDlp(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dlp", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveDlp - Value = "+value);
    }

    public void saveMediaSource(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("source", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveMediaSource - Value = "+value);
    }

    public void savePartner(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("p", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "savePartner - Value = "+value);
    }

    /**
     * Passing an empty string, as DeepLinking does after a successful link, keeps the key with an
     * empty value rather than removing it.
     */
    public void savePkgname(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pkgname", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "savePkgname - Value = "+value);
    }

    public void saveVersionCode(String value) {
        saveSucceeded = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vcode", value);
        saveSucceeded = editor.commit();
        Logger.logDebug(logTag, "saveVersionCode - Value = "+value);
    }

}
