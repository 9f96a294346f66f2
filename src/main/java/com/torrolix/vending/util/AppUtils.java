/*
 * Wraps one named SharedPreferences file for storing and reading string values. Every exception is
 * caught, so callers get a boolean or the default value instead.
 */
package com.torrolix.vending.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrolix.vending.R;

public class AppUtils {

    private Context context;
    private final String TAG = "AppUtils";

    private final int PRIVATE_MODE = Context.MODE_PRIVATE;
    /**
     * Static, so every AppUtils instance uses the file opened by the most recent constructor.
     */
    private static SharedPreferences SHARED_PREFERENCES;

    public AppUtils(Context context) {
        try {
            this.context = context;
            SHARED_PREFERENCES = context.getSharedPreferences(context.getResources().getString(R.string.pref_name), PRIVATE_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        set string data in shared preferences
     */
    public Boolean setSPString(String Key, String value) {
        try {
            SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
            editor.putString(Key, value);
            // commit writes synchronously. Its own boolean result is not used, so returning true
            // means only that no exception was thrown.
            editor.commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
        get string data from shared preferences
     */
    public String getSPString(String key, String defaultValue) {
        try {
            return SHARED_PREFERENCES.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }



}
