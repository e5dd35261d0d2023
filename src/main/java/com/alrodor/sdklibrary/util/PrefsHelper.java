/*
 * Wraps one named SharedPreferences file in static typed get and put calls for Integer, String,
 * Boolean, Long and Float. init must run with a context and file name before get or put, because
 * both use the stored context.
 */
package com.alrodor.sdklibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static Context appContext;
    private static String prefsName;

    /**
     * Missing keys give 0, null, false, 0L or 0.0f by type, and an unsupported class gives null;
     * reading a key stored as another type throws ClassCastException from SharedPreferences.
     */
    private static <T> T readValue(String key, Class<T> clazz, SharedPreferences sharedPreferences) {
        // isAssignableFrom is also true for supertypes such as Object or Number, so asking for
        // Object.class reads the key as an int.
        if (clazz.isAssignableFrom(Integer.class)) {
            return (T) Integer.valueOf(sharedPreferences.getInt(key, 0));
        } else if (clazz.isAssignableFrom(String.class)) {
            return (T) sharedPreferences.getString(key, null);
        } else if (clazz.isAssignableFrom(Boolean.class)) {
            return (T) Boolean.valueOf(sharedPreferences.getBoolean(key, false));
        } else if (clazz.isAssignableFrom(Long.class)) {
            return (T) Long.valueOf(sharedPreferences.getLong(key, 0L));
        } else if (clazz.isAssignableFrom(Float.class)) {
            return (T) Float.valueOf(sharedPreferences.getFloat(key, 0.0f));
        }
        return null;
    }

    public static void init(Context appContext, String prefsName) {
        PrefsHelper.appContext = appContext;
        PrefsHelper.prefsName = prefsName;
    }

    public static <T> T get(String key, Class<T> clazz) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return readValue(key, clazz, sharedPreferences);
    }

    /**
     * Picks the editor method by runtime class, so a null value throws NullPointerException;
     * commit writes at once and returns whether it succeeded.
     */
    public static <T> boolean put(String key, T object) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if (object.getClass().isAssignableFrom(Integer.class)) {
            editor.putInt(key, (Integer) object);
        } else if (object.getClass().isAssignableFrom(String.class)) {
            editor.putString(key, (String) object);
        } else if (object.getClass().isAssignableFrom(Boolean.class)) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object.getClass().isAssignableFrom(Long.class)) {
            editor.putLong(key, (Long) object);
        } else if (object.getClass().isAssignableFrom(Float.class)) {
            editor.putFloat(key, (Float) object);
        } else {
            throw new RuntimeException("Not support type.Please ensure type is in [Integer,String,Boolean,Long,Float]");
        }
        return editor.commit();
    }
}
