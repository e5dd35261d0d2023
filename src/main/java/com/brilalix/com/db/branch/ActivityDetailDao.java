/*
 * Reads activity detail rows from the ACTIVITY_DETAIL table through a BocDatabaseHelper that each
 * instance creates for itself, and returns them as ActivityDetailData objects. Callers run the
 * query, or first check that the table exists, then call close to release the helper.
 */
package com.brilalix.com.db.branch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilalix.com.db.FavoritePromotionSchema;
import com.brilalix.com.db.model.ActivityDetailData;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetailDao {
	
	private static final String TAG = "a";
	private BocDatabaseHelper databaseHelper;
	
	public ActivityDetailDao(Context context) {
		databaseHelper = new BocDatabaseHelper(context);
	}
	
	/**
	 * Returns only rows whose lang is ZH_HK. Columns are read by position and column 0 is skipped,
	 * so the mapping depends on the table's column order: 1 is the activity id, and 2 to 10 are
	 * the text fields up to the end date.
	 */
	public List<ActivityDetailData> queryActivityDetails() {
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append(FavoritePromotionSchema.TABLE_ACTIVITY_DETAIL);
		sb.append(" where lang = ?");

		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sb.toString(), new String[] { "ZH_HK" });
		List<ActivityDetailData> list = new ArrayList<ActivityDetailData>();
		while (cursor.moveToNext()) {
			ActivityDetailData d = new ActivityDetailData();
			d.setActivityId(cursor.getInt(1));
			d.setActivityName(cursor.getString(2));
			d.setActivityDesc(cursor.getString(3));
			d.setActivityTitle(cursor.getString(4));
			d.setIconNormal(cursor.getString(5));
			d.setIconBig(cursor.getString(6));
			d.setIconLarge(cursor.getString(7));
			d.setTc(cursor.getString(8));
			d.setStartDate(cursor.getString(9));
			d.setEndDate(cursor.getString(10));
			list.add(d);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}
	
	public void close(){
		this.databaseHelper.close();
	}
	
	public boolean isActivityDetailTableExists() {
		return databaseHelper.tableExists(FavoritePromotionSchema.TABLE_ACTIVITY_DETAIL);
	}

}
