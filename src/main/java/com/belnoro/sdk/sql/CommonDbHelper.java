/*
 * Creates the SQLite file common_sdk.db at schema version 1 with three tables that SqlManager
 * reads and writes: parameters, hot phrases and a single user record.
 */
package com.belnoro.sdk.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CommonDbHelper extends SQLiteOpenHelper {

    public CommonDbHelper(Context context) {
        super(context, "common_sdk.db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is text and no table has a primary key or unique constraint, so nothing at
        // the database level stops two rows from sharing an id.
        db.execSQL("create table Parmas_TABLE(id varchar(20),codeKey varchar(20),codeValue varchar(50),category varchar(20))");
        db.execSQL("create table Hots_TABLE(id varchar(20),hot varchar(50),functionId varchar(20),greeting varchar(30),language varchar(10))");
        db.execSQL("create table Users_TABLE(id varchar(20),fromuser varchar(20),its varchar(30),username varchar(20),real_username varchar(20),segment varchar(10),erm_id varchar(20),erm_name varchar(20)," +
                "support_erm_id varchar(20),support_erm_name varchar(20),url_expire_stamp varchar(10))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
