/*
 * Saves Serializable maps in the private SharedPreferences file "web_cookie". Each map is
 * Java-serialized, stored as a Base64 string under its key, and read back the same way. Plain
 * strings can be stored and read directly under their own keys.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class WebCookieStore {

    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs(Context ctx) {
        if (prefs == null) {
            // The preferences object is cached statically from the first context given; later
            // contexts are not used.
            prefs = ctx.getSharedPreferences("web_cookie", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    // 读取map数据
    @SuppressWarnings("unchecked")
    public static <K extends Serializable, V extends Serializable> Map<K, V> readMap(Context ctx, String key) {

        try {
            // The cast is unchecked, so a stored map with other key or value types fails only
            // where its entries are used. A missing key or a decode failure gives null.
            return (Map<K, V>) readObject(ctx, key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void writeObject(Context ctx, String key, Object object) throws IOException {
        // A null map writes nothing, so any earlier value stays stored.
        if (object == null)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // 将对象放到OutputStream中
        // 将对象转换成byte数组，并将其进行base64编码
        String objectStr = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        baos.close();
        oos.close();
        putString(ctx, key, objectStr);
    }

    public static void putString(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putString(key, value);
        // commit() writes to disk synchronously on the calling thread.
        editor.commit();
    }

    /**
     * 存储map
     */
    public static <K extends Serializable, V extends Serializable> void writeMap(Context ctx, String key, Map<K, V> map) {

        try {
            writeObject(ctx, key, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(Context ctx, String key) {
        return getPrefs(ctx).getString(key, "");
    }

    private static Object readObject(Context ctx, String key) throws IOException, ClassNotFoundException {
        String wordBase64 = getString(ctx, key);
        // An absent key reads as an empty string and returns null without decoding.
        if (TextUtils.isEmpty(wordBase64))
            return null;

        // 将base64格式字符串还原成byte数组
        byte[] objBytes = Base64.decode(wordBase64.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(objBytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        // 将byte数组转换成对象
        Object obj = ois.readObject();
        bais.close();
        ois.close();
        return obj;
    }
}
