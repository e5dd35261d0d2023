/*
 * Static wrapper around one private SharedPreferences file, named once through init and reused by
 * every call. init must run first, because getValue, setValue, delete and the object methods all
 * read the stored context and name. Values of five types are read and written directly. Any
 * Serializable object is stored as a Base64 string of its Java serialization, and read back the
 * same way.
 */
package com.nortato.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BOCLFSharedPreferencesUtils {

    //记录context
    private static Context context;
    //记录sp名称
    private static String preferenceName;

    /**
     * 在application里配置
     * @param context  上下文
     * @param preferenceName  preference名称
     */
    public static void init(Context context, String preferenceName) {
        BOCLFSharedPreferencesUtils.context = context;
        BOCLFSharedPreferencesUtils.preferenceName = preferenceName;
    }

    /**
     * 读取sp
     *
     * @param key   键值
     * @param clazz 类对象，包含基本类型，和基本类型的保证类
     * @param <T>   目标泛型
     * @return 返回传入类型的对象，类型不支持时返回null
     */
    private static <T> T readPreference(String key, Class<T> clazz, SharedPreferences preferences) {

        //int
        if (clazz.isAssignableFrom(Integer.class) || clazz == int.class) {
            // The checks run in order and isAssignableFrom also matches supertypes, so
            // getValue(key, Object.class) or Number.class is read as an int; a key stored as a
            // different type makes the underlying getter throw ClassCastException.
            int value = preferences.getInt(key, 0);
            return (T) Integer.valueOf(value);
        }
        //string
        else if (clazz.isAssignableFrom(String.class)) {
            // A missing key yields null here, while the numeric and boolean branches yield 0,
            // false, 0L or 0f.
            String string = preferences.getString(key, null);
            //不用包装
            return (T) string;
        }
        //boolean
        else if (clazz.isAssignableFrom(Boolean.class) || clazz == boolean.class) {
            boolean value = preferences.getBoolean(key, false);
            return (T) Boolean.valueOf(value);
        }
        //long
        else if (clazz.isAssignableFrom(Long.class) || clazz == long.class) {
            long value = preferences.getLong(key, 0l);
            return (T) Long.valueOf(value);
        }
        //float
        else if (clazz.isAssignableFrom(Float.class) || clazz == float.class) {
            float value = preferences.getFloat(key, 0f);
            return (T) Float.valueOf(value);
        }
        //这些类型匹配不上就直接返回空
        return null;
    }

    /**
     * 获取对应名称的值
     */
    public static <T> T getValue(String key, Class<T> clazz) {
        // Looks the preferences up by name on each call; the framework keeps the loaded instance,
        // so no field caches it.
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return readPreference(key, clazz, preferences);
    }

    /**
     * 写入preference
     *
     * @param key  键
     * @param data 值。类对象需为基本类型或基本类型的包装类
     * @param <T>  类对象的泛型
     * @throws RuntimeException 类型不支持
     */
    public static <T> boolean setValue(String key, T data) {
        // A null data throws NullPointerException at getClass(); types other than the five below
        // throw before anything is written.
        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        //int
        if (data.getClass().isAssignableFrom(Integer.class)) {
            editor.putInt(key, (Integer) data);
        }
        //string
        else if (data.getClass().isAssignableFrom(String.class)) {
            editor.putString(key, (String) data);
        }
        //boolean
        else if (data.getClass().isAssignableFrom(Boolean.class)) {

            editor.putBoolean(key, (Boolean) data);
        }
        //long
        else if (data.getClass().isAssignableFrom(Long.class)) {
            editor.putLong(key, (Long) data);
        }
        //float
        else if (data.getClass().isAssignableFrom(Float.class)) {
            editor.putFloat(key, (Float) data);
        } else {
            //这些类型匹配不上直接抛出异常
            throw new RuntimeException("Not support type.Please ensure type is in [Integer,String,Boolean,Long,Float]");
        }
        // commit() writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static boolean delete(String key) {
        // Removing a key that is not present still commits and normally returns true.
        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * 保存对象
     */
    public static boolean setObject(String key, Object data) {
        // Stays false if serialization fails, for example when data or a field is not
        // Serializable, which raises an IOException caught below.
        boolean result = false;
        //创建字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            //创建对象输出流，并封装字节流
            oos = new ObjectOutputStream(baos);
            //将对象写入字节流
            oos.writeObject(data);
            //将字节流编码成base64的字符创
            String oAuth_Base64 = new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT));
            // Stored through setValue as a String entry, so getValue(key, String.class) returns
            // the Base64 text.
            result = setValue(key, oAuth_Base64);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the byte stream has no effect; the object stream is closed only if its
                // constructor succeeded.
                baos.close();
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取对象
     */
    public static <T> T getObject(String key, Class<T> clazz) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // A missing key returns null at once; the key must hold a string written by setObject.
        if (preferences.contains(key)) {
            String oAuth_Base64 = preferences.getString(key, "");
            //读取字节
            byte[] base64 = Base64.decode(oAuth_Base64, Base64.DEFAULT);
            //封装到字节流
            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
            T value = null;
            ObjectInputStream ois = null;
            try {
                //再次封装
                ois = new ObjectInputStream(bais);
                //读取对象
                value = (T) ois.readObject();
                // The finally block still closes both streams after this return.
                return value;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                // Read or class-lookup failures are only logged, and the method falls through to
                // return null.
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
