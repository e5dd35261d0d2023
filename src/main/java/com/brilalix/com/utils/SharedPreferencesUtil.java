/*
 * Stores typed values and serialized objects in one private SharedPreferences file, whose context
 * and name are set once through init. Typed writes go through putPreference, typed reads through
 * readPreference, and objects are written with Java serialization and stored as a Base64 string.
 * Every public method uses the stored context, so init must run first or the first call throws a
 * NullPointerException.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SharedPreferencesUtil {
    private static Context appContext;
    private static String prefsName;

    /**
     * 初始化Context引用和配置文件名.
     */
    public static void init(Context context, String name) {
        // The context is kept for the life of the process; passing the application context avoids
        // holding on to a shorter-lived one.
        appContext = context;
        prefsName = name;
    }

    /**
     * 保存配置文件<br/>
     * 支持数据类型:Integer,String,Boolean,Long,Float
     * <br/><br/>
     */
    public static <T> boolean putPreference(String key, T value) {
        SharedPreferences preference = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // The boxed types checked here are final, so each test succeeds only for that exact class.
        // A null value throws a NullPointerException at getClass.
        if (value.getClass().isAssignableFrom(Integer.class)) {
            editor.putInt(key, (Integer) value);

        } else if (value.getClass().isAssignableFrom(String.class)) {
            editor.putString(key, (String) value);

        } else if (value.getClass().isAssignableFrom(Boolean.class)) {
            editor.putBoolean(key, (Boolean) value);

        } else if (value.getClass().isAssignableFrom(Long.class)) {
            editor.putLong(key, (Long) value);

        } else if (value.getClass().isAssignableFrom(Float.class)) {
            editor.putFloat(key, (Float) value);

        } else {
            throw new RuntimeException("Not support type.Please ensure type is in [Integer,String,Boolean,Long,Float]");
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * 读取配置文件<br/>
     * 支持数据类型Integer,String,Boolean,Long,Float
     * <br/><br/>
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPreference(String key, Class<T> valueType) {
        SharedPreferences preference = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return readPreference(key, valueType, preference);
    }

    /**
     * 删除指定的配置项<br/>
     * <br/><br/>
     */
    public static boolean removePreference(String key) {
        SharedPreferences preference = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.remove(key);
        // Removing a key that is not present still commits and usually returns true.
        return edit.commit();
    }

    /**
     * 读取value数据
     * <br/><br/>
     */
    @SuppressWarnings("unchecked")
    private static <T> T readPreference(String key, Class<T> valueType, SharedPreferences preference) {
        // A missing key gives the type's default: 0, null, false, 0L or 0f. A key stored as
        // another type makes the SharedPreferences getter throw ClassCastException.
        if (valueType.isAssignableFrom(Integer.class)) {
            return (T) Integer.valueOf(preference.getInt(key, 0));
        } else if (valueType.isAssignableFrom(String.class)) {
            return (T) preference.getString(key, null);
        } else if (valueType.isAssignableFrom(Boolean.class)) {
            return (T) Boolean.valueOf(preference.getBoolean(key, false));
        } else if (valueType.isAssignableFrom(Long.class)) {
            return (T) Long.valueOf(preference.getLong(key, 0));
        } else if (valueType.isAssignableFrom(Float.class)) {
            return (T) Float.valueOf(preference.getFloat(key, 0));
        }
        // An unsupported valueType returns null rather than throwing.
        return null;
    }

    /**
     * 从配置文件中读取对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(String key, Class<T> valueType) {
        SharedPreferences preference = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preference.contains(key)) {
            // Reverses putObject: the Base64 text is decoded with default flags and read back as
            // one serialized object.
            byte[] base64 = Base64.decode(preference.getString(key, ""), 0);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
            ObjectInputStream ois = null;
            Object obj;
            try {
                ois = new ObjectInputStream(bais);
                obj = ois.readObject();
                // The cast is unchecked, so a mismatched type surfaces only where the caller
                // assigns the result. valueType is never used for checking.
                return (T) obj;
            } catch (IOException e) {
                Logger.error(SharedPreferencesUtil.class.getSimpleName(), Log.getStackTraceString(e));
            } catch (ClassNotFoundException e) {
                Logger.error(SharedPreferencesUtil.class.getSimpleName(), Log.getStackTraceString(e));
            } finally {
                try {
                    bais.close();
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    Logger.error(SharedPreferencesUtil.class.getSimpleName(), Log.getStackTraceString(e));
                }

            }
        }
        return null;
    }

    /**
     * 保存对象
     */
    public static boolean putObject(String key, Object obj) {
        boolean result = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            // obj must be Serializable; otherwise writeObject throws an IOException, which is
            // logged, and false is returned.
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            // Stored as a String through putPreference, so getObject can read the same key back.
            result = putPreference(key, new String(Base64.encode(baos.toByteArray(), 0)));
        } catch (IOException e) {
            Logger.error(SharedPreferencesUtil.class.getSimpleName(), Log.getStackTraceString(e));
        } finally {
            try {
                baos.close();
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                Logger.error(SharedPreferencesUtil.class.getSimpleName(), Log.getStackTraceString(e));
            }
        }
        return result;
    }
}
