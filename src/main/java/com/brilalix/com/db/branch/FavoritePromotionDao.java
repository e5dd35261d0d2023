/*
 * Stores favorite promotions in the "favorite_promotion_new" table of the helper's database, keyed
 * by type and promotion id, with the expire date kept in the "time" column. Lookups and deletes
 * also accept the part of an id before its first "_": "123_4" matches rows stored as "123_4" or
 * "123". saveOrUpdate calls findPromotion to choose between insert and update, and saveAll inserts
 * a whole list in one transaction. Every read maps cursor columns 1, 2 and 3 to id, type and time,
 * so the table's column order must keep that layout.
 */
package com.brilalix.com.db.branch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilalix.com.db.FavoritePromotionSchema;
import com.brilalix.com.db.model.FavoritePromotionData;
import com.brilalix.com.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoritePromotionDao {

    private BocDatabaseHelper dbHelper;

    public FavoritePromotionDao(Context context) {
        dbHelper = new BocDatabaseHelper(context);
    }

    /**
     * Formats the current moment to minute precision in the default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static String getCurrentTime() {
        return DATE_FORMAT.format(new Date());
    }

    /**
     * Inserts when findPromotion finds no row for this type and id; otherwise it updates the row
     * it found. The expire date is stored in the "time" column. Returns true only when the insert
     * gives a positive row id or the update changes a row.
     */
    public boolean saveOrUpdate(FavoritePromotionData promotion) {
        FavoritePromotionData existing = findPromotion(promotion.getType(),
                promotion.getPromotionID());
        if (existing == null) {
            ContentValues values = new ContentValues();
            values.put("promotion_id",
                    promotion.getPromotionID());
            values.put("type",
                    promotion.getType());
            values.put("time",
                    promotion.getExpireDate());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            long rid = db.insert("favorite_promotion_new", null,
                    values);
            // insert returns -1 when the row cannot be written, so failure gives false.
            return rid > 0;
        } else {
            ContentValues values = new ContentValues();
            values.put("time",
                    promotion.getExpireDate());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The WHERE uses the id that findPromotion returned, not the one passed in. Saving
            // "123_4" when only "123" is stored therefore updates the "123" row and inserts
            // nothing new.
            long result = db.update(
                    "favorite_promotion_new",
                    values,
                    "type=? and promotion_id=?",
                    new String[]{String.valueOf(promotion.getType()), existing.getPromotionID()});
            return result > 0;
        }
    }

    /**
     * Removes all rows of the type whose id equals id, or whose id equals the part before the
     * first "_" when id has one. A null id becomes "" and matches only rows with an empty id.
     * String.valueOf turns a null type into the text "null". Returns true when at least one row
     * was deleted.
     */
    public boolean deletePromotion(String type, String id) {
        if (id != null && id.contains("_")) {
            String[] temp = id.split("_");
            // An id made only of underscores, such as "_", splits into an empty array, so newId
            // falls back to the whole id.
            String newId = (temp == null || temp.length <= 0) ? id : temp[0];
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            long rid = db.delete(
                    "favorite_promotion_new",
                    "type=? and (promotion_id=? or promotion_id=?)",
                    new String[]{String.valueOf(type), id, newId});
            return rid > 0;
        } else {
            id = id == null ? "" : id;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            long rid = db.delete(
                    "favorite_promotion_new",
                    "type=? and promotion_id=?",
                    new String[]{String.valueOf(type), id});
            return rid > 0;
        }
    }

    /**
     * Runs every insert in one transaction. A single insert returning -1 does not stop the loop or
     * undo the others: the transaction is still marked successful, the rows that worked are
     * committed, and the result is false. An exception skips setTransactionSuccessful, so
     * endTransaction rolls back every insert from this call. An empty list commits nothing and
     * returns true.
     */
    public boolean saveAll(List<FavoritePromotionData> promotions) {
        Logger.debug("TAG", "saveWithTransaction #1");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        db.beginTransaction();
        try {
            result = true;
            for (FavoritePromotionData promotion : promotions) {
                ContentValues values = new ContentValues();
                values.put("promotion_id",
                        promotion.getPromotionID());
                values.put("type",
                        promotion.getType());
                values.put("time",
                        promotion.getExpireDate());
                long rid = db.insert("favorite_promotion_new", null,
                        values);
                if (rid < 0) {
                    result = false;
                    Logger.debug("TAG",
                            "saveWithTransaction #2:<0 exception");
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            Logger.debug("TAG", "saveWithTransaction #3:exception");
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Returns only the first matching row, or null when none match. For "123_4" both "123_4" and
     * "123" match, and the query sets no order, so which of them comes first is left to SQLite.
     */
    public FavoritePromotionData findPromotion(String type, String id) {
        StringBuffer sql = new StringBuffer();
        FavoritePromotionData promotion = null;
        if (id != null && id.contains("_")) {
            String[] temp = id.split("_");
            String newId = (temp == null || temp.length <= 0) ? id : temp[0];
            sql.append("select * from ").append("favorite_promotion_new")
                    .append(" where (promotion_id=? or promotion_id=?) and type=?");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), new String[]{id, newId, String.valueOf(type)});
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                // Column 0 is skipped. Columns 1 to 3 are read as id, type and time, the same
                // layout that findAll uses.
                String promotionID = cursor.getString(1);
                String promotionType = cursor.getString(2);
                String promotionTime = cursor.getString(3);
                promotion = new FavoritePromotionData();
                promotion.setPromotionID(promotionID);
                promotion.setType(promotionType);
                promotion.setExpireDate(promotionTime);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            // A null id is searched as "", which matches only rows with an empty id.
            id = id == null ? "" : id;
            sql.append("select * from ").append("favorite_promotion_new")
                    .append(" where promotion_id=? and type=?");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql.toString(), new String[]{id, String.valueOf(type)});
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                String promotionID = cursor.getString(1);
                String promotionType = cursor.getString(2);
                String promotionTime = cursor.getString(3);
                promotion = new FavoritePromotionData();
                promotion.setPromotionID(promotionID);
                promotion.setType(promotionType);
                promotion.setExpireDate(promotionTime);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return promotion;

    }

    /**
     * Returns every row, newest first by descending _id. It is an empty list, never null, when the
     * table is empty.
     */
    public List<FavoritePromotionData> findAll() {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append("favorite_promotion_new").append(" order by _id desc");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{});
        int i = 0;
        int count = cursor.getCount();
        FavoritePromotionData promotion = null;
        List<FavoritePromotionData> promotions = new ArrayList<FavoritePromotionData>();
        if (count != 0) {
            cursor.moveToFirst();
            // Reads exactly count rows, moving the cursor forward once per row after the first.
            while (i < count) {
                String promotionID = cursor.getString(1);
                String promotionType = cursor.getString(2);
                String promotionTime = cursor.getString(3);
                promotion = new FavoritePromotionData();
                promotion.setPromotionID(promotionID);
                promotion.setType(promotionType);
                promotion.setExpireDate(promotionTime);
                promotions.add(promotion);
                cursor.moveToNext();
                i++;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return promotions;
    }

    /**
     * Matches on promotion id alone, so every row with that id gets the new type and time,
     * whatever its old type. Unlike the lookups, an id with "_" is matched only exactly.
     */
    public boolean updateByPromotionId(FavoritePromotionData promotion) {
        ContentValues values = new ContentValues();
        values.put("type",
                promotion.getType());
        values.put("time",
                promotion.getExpireDate());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long result = db.update(
                "favorite_promotion_new",
                values,
                "promotion_id=?",
                new String[]{String.valueOf(promotion.getPromotionID())});
        return result > 0;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Runs each schema's CREATE SQL on the open database, then closes the helper, so the next DAO
     * call opens the database again.
     */
    public void recreateTables() {
        String[][] schemas = FavoritePromotionSchema.TABLE_SCHEMAS;
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        if (schemas != null) {
            for (String[] schema : schemas) {
                db.execSQL(schema[1]);
            }
        }
        dbHelper.releaseDatabase();
    }
}
