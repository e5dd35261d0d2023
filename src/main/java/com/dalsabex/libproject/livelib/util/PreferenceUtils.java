package com.dalsabex.libproject.livelib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences; init must run before put and get.
 */
public class PreferenceUtils {
    private static SharedPreferences preferences;

    public static void init(Context context, String name) {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Booleans default to false when the key was never put.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> type) {
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(preferences.getBoolean(key, false));
        }
        return type.cast(preferences.getAll().get(key));
    }
}
