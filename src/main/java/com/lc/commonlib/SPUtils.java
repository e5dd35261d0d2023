/*
 * Wraps one private SharedPreferences file held in a static field. Until initSP has run, every
 * read returns its fallback and every write does nothing, so initSP has to be called before values
 * are stored. Writes use apply, which updates memory at once and writes to disk in the background
 * without reporting errors.
 */
package com.lc.commonlib;

import android.content.Context;
import android.content.SharedPreferences;

/*************************************************
 * Description: SP存储类
 **************************************************/
public class SPUtils {

    /*************************************************
     * VARIABLES
     **************************************************/
    private static SharedPreferences preferences;

    /*************************************************
     * METHODS
     **************************************************/
    public static int getInt(String key, int defValue) {
        // defValue comes back both before initSP and when the key is absent.
        if (preferences != null) {
            return preferences.getInt(key, defValue);
        }

        return defValue;
    }

    public static String getString(String key) {
        if (preferences != null) {
            // An absent key and a stored empty string both give "", so callers cannot tell them
            // apart.
            return preferences.getString(key, "");
        }

        return "";
    }

    public static boolean getBoolean(String key) {
        if (preferences != null) {
            return preferences.getBoolean(key, false);
        }

        return false;
    }

    /**
     * Calling this again replaces the field with a handle to the same file.
     */
    public static void initSP() {
        // Needs App.getAppCtx() to be ready; the file is named sdk.
        preferences = App.getAppCtx().getSharedPreferences("sdk", Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value) {
        if (preferences != null) {
            // Each put opens its own editor, so setting several keys takes several separate apply
            // calls.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public static void putInt(String key, int value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public static void putString(String key, String value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }
}
