/*
 * Searches a prebuilt "fund.db" SQLite file in the app's files directory for funds whose English,
 * Chinese or short name, or either code, contains a given text. It returns the matches sorted by
 * English name. One instance and one connection are held in static fields. searchFunds opens the
 * connection on demand and closes it in its finally block, so every search reopens the file. A
 * failed search returns null rather than an empty list.
 */
package com.brilalix.com.db.branch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilalix.com.db.model.FundData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @description : 基金数据库
 */

public class FundDatabase {

    private static FundDatabase instance;
    private static SQLiteDatabase database;
    private static Context appContext;

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static synchronized FundDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FundDatabase();
            appContext = context;
        }
        return instance;
    }

    private SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            String databasePath = appContext.getFilesDir().getAbsolutePath();
            // Without CREATE_IF_NECESSARY, openDatabase throws when the file is missing.
            // searchFunds catches that and returns null.
            database = SQLiteDatabase.openDatabase(databasePath + File.separator + "fund.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }

        return database;
    }


    public List<FundData> searchFunds(String like) {
        List<FundData> listFundData = new ArrayList<>();

        // The single array element holds all eight column names joined by commas, and it becomes
        // the select list as written.
        String[] columns = new String[]{"FNDNM_E,FNDCD,FNDHSE_CD,FNDNM_C,FNDNM_S,CUR,NAV,NAVDT"};
        String[] whereArgs = new String[5];
        for (int i = 0; i < 5; i++) {
            // The same pattern fills all five placeholders: "HK" becomes "%HK%", so each column is
            // searched for the text anywhere within it. A null text becomes "%null%".
            whereArgs[i] = "%" + like + "%";
        }

        Cursor cursor = null;
        try {
            cursor = openDatabase().query("fund", columns, "FNDNM_E like ? or FNDNM_C like ? or FNDNM_S like ? or FNDCD like ? or FNDHSE_CD like ?", whereArgs, null, null, "FNDNM_E");
            while (cursor.moveToNext()) {
                String fundcd = cursor.getString(cursor.getColumnIndex("FNDCD"));
                String fndhsecd = cursor.getString(cursor.getColumnIndex("FNDHSE_CD"));
                String fndnmc = cursor.getString(cursor.getColumnIndex("FNDNM_C"));
                String fndnme = cursor.getString(cursor.getColumnIndex("FNDNM_E"));
                String fndnms = cursor.getString(cursor.getColumnIndex("FNDNM_S"));
                String cur = cursor.getString(cursor.getColumnIndex("CUR"));
                String nav = cursor.getString(cursor.getColumnIndex("NAV"));
                String navdt = cursor.getString(cursor.getColumnIndex("NAVDT"));

                FundData fd = new FundData(fundcd, fndhsecd, fndnme, fndnmc, fndnms, cur, nav, navdt);
                listFundData.add(fd);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closes the shared connection after each search, whether it succeeded or failed.
            closeDatabase();
        }
        return listFundData;
    }


    public void closeDatabase() {
        if (database != null) {
            try {
                database.close();
                database = null;
            } catch (Exception e) {
                //ignore
            }
        }

    }
}
