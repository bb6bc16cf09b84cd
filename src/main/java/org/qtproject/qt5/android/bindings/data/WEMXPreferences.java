/*
 * Stores and reads app settings as key/value pairs in one private SharedPreferences file, named by
 * WEMX_MAIN, through a Context given at construction. Callers pick a key from the string constants
 * below and use the getter or savePreferences overload that matches that key's value type. Every
 * call opens the file again, so instances hold no cached values beyond the Context.
 */
package org.qtproject.qt5.android.bindings.data;

import android.content.Context;
import android.content.SharedPreferences;

public class WEMXPreferences {
    /**
     * Name of the preferences file; changing it points every read and write at a different, empty
     * store.
     */
    public static final String WEMX_MAIN = "pref";

    public static final String IS_REGISTERED = "isRegistered";
    public static final String USER_ID = "userId";
    public static final String PINCODE = "pincode";
    public static final String LIMIT = "limit";
    public static final String CLEAR_COUNT = "clearCount";

    // system
    public static final String INIT_AGREEMENT = "userapproval";
    public static final String FIRST_RUN = "first_run";
    public static final String RUN_ON_BOOT = "run_on_boot";
    public static final String USAGE = "usage";
    public static final String IS_REQUESTED_FOR_SYSTEM_ALERT_WINDOW = "is_requested_for_system_alert_window";

    // HMX
    public static final String ALWAYS_REPLACE_HMX = "always_replace_hmx";
    public static final String HIDE_HMX_LIST = "hide_hmx_list";
    public static final String LAST_HMX = "last_hmx";
    public static final String HMX_ZIP_NAME = "hmx_zip_name";
    public static final String UNZIP_WEMXLIB = "unzip_wemxlib";
    public static final String PRELOAD_APP = "preload_app";

    // Advertisement
    public static final String ADVERTISEMENT_CACHE_TIME = "advertisement_cache_time";
    public static final String INIT_ADVERTING = "init_adverting";
    public static final String INIT_ADVERTING_SET = "init_adverting_set";

	//Etc
    public static final String PLC_TESTER_PRO = "plc_tester_pro";
    public static final String TRANSMIT_SERVICE_ON = "transmit_service_on";

    /**
     * Every method calls getSharedPreferences on this, so it must be non-null before any get, save
     * or remove.
     */
    private Context mContext;
    private static final String TAG = "WEMX::WEMXDBManager";

    public WEMXPreferences(Context context) {
        mContext = context;
    }

    /**
     * Returns "" when the key is absent, so an unset key and a saved empty string look the same.
     * Reading a key that was stored with another type throws ClassCastException from
     * SharedPreferences.
     */
    public String getString(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * A missing key reads as 0, so a stored 0 cannot be told apart from an unset value.
     */
    public long getLong(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        return pref.getLong(key, 0);
    }

    public boolean getBoolean(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    /**
     * commit() writes synchronously and returns true only once the change reaches storage; each
     * save and remove method below follows the same pattern.
     */
    public boolean savePreferences(String key, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public boolean savePreferences(String key, long value) {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public boolean savePreferences(String key, boolean b) {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, b);
        return editor.commit();
    }

    public boolean removePreferences(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * clear() drops every key in the file, including keys written under names not listed here.
     */
    public boolean removeAllPreferences() {
        SharedPreferences pref = mContext.getSharedPreferences(WEMX_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        return editor.commit();
    }
}
