/*
 * Static data access over the three tables of CommonDbHelper. init builds the one shared helper,
 * and the data methods then get the database from it, run one insert, query or update, and close
 * it on their normal path. mHelper stays null until init runs, so init has to come before any
 * other call. Reads return plain values: a map for hot phrases, a GlobalParmas whose codeValue may
 * be narrowed from a per-locale JSON object to one locale, and a User rebuilt from the fixed-id
 * row. Every data method locks on SqlManager.class, through static synchronized or an explicit
 * block, so no two of them overlap.
 */
package com.belnoro.sdk.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belnoro.sdk.entiy.GlobalParmas;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SqlManager {
    /**
     * Shared helper, null until init runs, then built once from the application context.
     */
    private static CommonDbHelper mHelper;

    /**
     * Double-checked creation: the outer check skips the lock once the helper exists, and the
     * inner check keeps two threads that both saw null from each building a helper.
     */
    public static void init() {
        if (AppUtil.checkNull(mHelper)) {
            synchronized (SqlManager.class) {
                if (AppUtil.checkNull(mHelper)) {
                    mHelper = new CommonDbHelper(App.getAppCtx());
                }
            }
        }
    }

    /**
     * When AppUtil.checkNull flags functionId, nothing is stored.
     */
    public synchronized static void insertHots(String functionId, String language, String content, String greeting) {
        if (AppUtil.checkNull(functionId))
            return;

        ContentValues values = new ContentValues();
        values.put("hot", content);
        // The id is the current time in milliseconds as text, so two inserts in the same
        // millisecond get the same id; lookups go by functionId and language, not by id.
        values.put("id", String.valueOf(System.currentTimeMillis()));
        values.put("greeting", greeting);
        values.put("functionId", functionId);
        values.put("language", language);

        // Each call adds a row and replaces nothing, so repeated inserts for one functionId and
        // language leave several rows, and queryHots reads only the first match.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.insert("Hots_TABLE", null, values);
        db.close();
    }

    /**
     * Stores the values exactly as given, with no check on any argument; queryParmas later finds
     * rows by codeKey.
     */
    public synchronized static void insertParmas(String id, String codeKey, String codeValue, String category) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("codeKey", codeKey);
        values.put("codeValue", codeValue);
        values.put("category", category);

        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.insert("Parmas_TABLE", null, values);
        db.close();

    }

    public synchronized static void insertUser(String fromUser, String its, String username, String real_username, String segment,
                                               String erm_id, String erm_name, String support_erm_id, String support_erm_name, String url_expire_stamp) {
        ContentValues values = new ContentValues();
        // Fixed id that queryUser looks up. With no unique constraint, each call adds another row
        // under this id, and queryUser returns the first one the cursor yields.
        values.put("id", "1_only_user");
        values.put("fromuser", fromUser);
        values.put("its", its);
        values.put("username", username);
        values.put("real_username", real_username);
        values.put("segment", segment);
        values.put("erm_id", erm_id);
        values.put("erm_name", erm_name);
        values.put("support_erm_id", support_erm_id);
        values.put("support_erm_name", support_erm_name);
        values.put("url_expire_stamp", url_expire_stamp);

        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.insert("Users_TABLE", null, values);
        db.close();
    }

    /**
     * Only tests existence. It returns true when no row matches both functionId and language, or
     * when AppUtil.checkNull flags functionId or the cursor, and false once one row is found.
     * Example: after insertHots("f1", "en", ...), isEmptyHots("f1", "en") is false and
     * isEmptyHots("f1", "cn") is true.
     */
    public synchronized static boolean isEmptyHots(String functionId, String language) {
        if (AppUtil.checkNull(functionId))
            return true;
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String sql1 = "functionId=? And language=?";
        Cursor cursor = db.query("Hots_TABLE", new String[]{"functionId", "language"}, sql1, new String[]{functionId, language},
                null, null, null);

        if (AppUtil.checkNull(cursor)) {
            return true;
        }
        boolean isEmpty = false;

        boolean isFind = cursor.moveToNext();
        if (!isFind) {
            isEmpty = true;
        }

        cursor.close();
        db.close();

        return isEmpty;
    }


    /**
     * Same existence test as isEmptyHots, but over the whole parameter table; the result is logged
     * at error level before it is returned.
     */
    public static boolean isEmptyParmas() {
        synchronized (SqlManager.class) {
            SQLiteDatabase db = mHelper.getWritableDatabase();

            Cursor cursor = db.rawQuery("select id from Parmas_TABLE", null);

            if (AppUtil.checkNull(cursor)) {
                return true;
            }
            boolean isEmpty = false;

            boolean isFind = cursor.moveToNext();
            if (!isFind) {
                isEmpty = true;
            }

            cursor.close();
            db.close();

            Logger.getInstance().error(SqlManager.class, "isEmptyParmas:" + isEmpty);
            return isEmpty;
        }
    }


    public synchronized static Map<String, String> queryHots(String functionId, String language) {
        Map<String, String> data = new HashMap<>();
        if (AppUtil.checkNull(functionId))
            return data;
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // Distinct query, and only the first matching row is read, so the map holds at most one
        // hot and greeting pair. An empty map means either no match or a functionId flagged by
        // AppUtil.checkNull.
        Cursor cursor = db.query(true, "Hots_TABLE", new String[]{"id", "hot", "greeting"}, "functionId=? And language=?", new String[]{functionId, language}, null, null, null, null);

        if (cursor.moveToNext()) {
            String content = cursor.getString(cursor.getColumnIndex("hot"));
            String gg = cursor.getString(cursor.getColumnIndex("greeting"));
            data.put("hot", content);
            data.put("greeting", gg);
        }
        cursor.close();
        db.close();
        return data;
    }

    /**
     * Returns null when no row has this codeKey. Otherwise it returns a GlobalParmas built from
     * the first row, with codeValue resolved for App.mUser.language.
     */
    public static GlobalParmas queryParmas(String codeKey) {
        synchronized (SqlManager.class) {
            SQLiteDatabase db = mHelper.getWritableDatabase();

            Cursor cursor = db.query(true, "Parmas_TABLE", new String[]{"id", "codeKey", "codeValue"}, "codeKey=?", new String[]{codeKey}, null, null, null, null);
            if (AppUtil.checkNull(cursor)) {
                return null;
            }

            GlobalParmas parmas = null;
            while (cursor.moveToNext()) {
                parmas = new GlobalParmas();
                parmas.id = (cursor.getString(cursor.getColumnIndex("id")));
                parmas.codeKey = (cursor.getString(cursor.getColumnIndex("codeKey")));
                String value = (cursor.getString(cursor.getColumnIndex("codeValue")));
                // A JSON object value holds one entry per locale; pick the one for the user's language
                if (!AppUtil.checkNull(value) && value.startsWith("{") && value.endsWith("}")) {
                    try {
                        JSONObject jsonObject = new JSONObject(value);

                        // Language mapping: en gives en_US, cn gives zh_CN, and any other value,
                        // zh-hk included, gives zh_TW. Example: with value
                        // {"en_US":"Hello","zh_TW":"Hi"}, language en yields Hello and language fr
                        // yields Hi.
                        String fit = "zh_TW";
                        if (AppUtil.isEqual(App.mUser.language, "en")) {
                            fit = "en_US";
                        } else if (AppUtil.isEqual(App.mUser.language, "cn")) {
                            fit = "zh_CN";
                        } else if (AppUtil.isEqual(App.mUser.language, "zh-hk")) {
                            fit = "zh_TW";
                        }

                        // If the chosen locale key is absent, or the text fails to parse,
                        // codeValue keeps the whole JSON text unchanged.
                        if (jsonObject.has(fit)) {
                            value = jsonObject.optString(fit);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                parmas.codeValue = value;
                // Stops after the first row, so any later rows with the same codeKey are ignored.
                break;
            }
            cursor.close();
            db.close();
            return parmas;
        }
    }


    /**
     * Reads the row stored under insertUser's fixed id and returns null when there is none.
     * segment is stored in the table but is not copied into the User.
     */
    public synchronized static User queryUser() {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from Users_TABLE where id=?", new String[]{"1_only_user"});

        if (AppUtil.checkNull(cursor)) {
            return null;
        }
        User user = null;

        while (cursor.moveToNext()) {
            user = new User();
            user.fromuser = (cursor.getString(cursor.getColumnIndex("fromuser")));
            user.userName = (cursor.getString(cursor.getColumnIndex("username")));
            user.its = (cursor.getString(cursor.getColumnIndex("its")));
            user.real_username = (cursor.getString(cursor.getColumnIndex("real_username")));

            user.erm_id = (cursor.getString(cursor.getColumnIndex("erm_id")));
            user.erm_name = (cursor.getString(cursor.getColumnIndex("erm_name")));
            user.support_erm_id = (cursor.getString(cursor.getColumnIndex("support_erm_id")));
            user.support_erm_name = (cursor.getString(cursor.getColumnIndex("support_erm_name")));
            user.url_expire_stamp = (cursor.getString(cursor.getColumnIndex("url_expire_stamp")));
            break;

        }
        cursor.close();
        db.close();
        return user;
    }


    /**
     * Matches rows by fromuser, not by the fixed id, and leaves username and fromuser unchanged.
     * When no row has that fromuser, nothing is updated.
     */
    public synchronized static void updateUser(String fromUser, String its, String real_username, String segment,
                                               String erm_id, String erm_name, String support_erm_id, String support_erm_name, String url_expire_stamp) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("its", its);
        values.put("real_username", real_username);
        values.put("segment", segment);
        values.put("erm_id", erm_id);
        values.put("erm_name", erm_name);
        values.put("support_erm_id", support_erm_id);
        values.put("support_erm_name", support_erm_name);
        values.put("url_expire_stamp", url_expire_stamp);

        db.update("Users_TABLE", values, "fromuser=?", new String[]{fromUser});
        db.close();
    }
}
