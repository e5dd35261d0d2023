/*
 * Opens the SQLite database "boc_db" at schema version 3 and builds its tables from
 * FavoritePromotionSchema.TABLE_SCHEMAS, where each entry's index 0 is a table name and index 1 is
 * the SQL that creates it. On any version upgrade each listed table is dropped and created again,
 * so rows stored before the upgrade are lost. The favorite promotion DAOs each create their own
 * instance and share the same database file through it.
 */
package com.brilalix.com.db.branch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brilalix.com.db.FavoritePromotionSchema;

public class BocDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "boc_db";
    private static SQLiteDatabase database;

    public BocDatabaseHelper(Context context) {
        // Version 3 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade on the
        // next open, which drops and recreates the tables.
        super(context, DATABASE_NAME, null, 3);
    }

    public SQLiteDatabase openWritableDatabase() {
        return getWritableDatabase();
    }

    public boolean tableExists(String tablename) {
        boolean isExist = false;
        if (tablename == null) {
            return false;
        }

        try {
            // Any failure while opening or querying, including a missing database, is swallowed
            // and reported as false.
            SQLiteDatabase db = getReadableDatabase();
            StringBuffer sql = new StringBuffer();
            sql.append("select count(*) as c from sqlite_master where type ='table' and name =?");
            // The name is trimmed, so " favorite_promotion " matches the table favorite_promotion.
            Cursor cursor = db.rawQuery(sql.toString(), new String[]{tablename.trim()});
            try {
                // count(*) always gives one row, so the check is its value: 0 means no table of
                // that name, and 1 means it exists.
                if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                    isExist = true;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            //ignore
        }
        return isExist;
    }

    public void releaseDatabase() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String[][] schemas = FavoritePromotionSchema.TABLE_SCHEMAS;
        if (schemas != null) {
            for (String[] schema : schemas) {
                db.execSQL(schema[1]);
            }
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String[][] schemas = FavoritePromotionSchema.TABLE_SCHEMAS;
        if (schemas != null) {
            for (String[] schema : schemas) {
                // Drops by name before onCreate runs, so the CREATE statements do not meet tables
                // that already exist.
                db.execSQL("DROP TABLE IF EXISTS " + schema[0]);
            }
        }
        onCreate(db);
    }


}
