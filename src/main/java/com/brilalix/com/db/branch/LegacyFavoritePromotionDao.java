/*
 * Reads and deletes rows in the "favorite_promotion" table of the same boc_db database. Columns 1
 * to 3 map to id, type and expire date, as in the newer DAO's reads. tableExists lets a caller
 * check that this table is present before reading it. Unlike the newer DAO, delete matches the id
 * exactly, without the "_" prefix handling.
 */
package com.brilalix.com.db.branch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilalix.com.db.model.FavoritePromotionData;

import java.util.ArrayList;
import java.util.List;

public class LegacyFavoritePromotionDao {

    private BocDatabaseHelper helper;

    public LegacyFavoritePromotionDao(Context context) {
        helper = new BocDatabaseHelper(context);
    }

    /**
     * Returns every row newest first by descending _id, or an empty list when there are none.
     */
    public List<FavoritePromotionData> findAll() {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append("favorite_promotion")
                .append(" order by _id desc");
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{});
        int i = 0;
        int count = cursor.getCount();
        FavoritePromotionData promotion = null;
        List<FavoritePromotionData> promotions = new ArrayList<FavoritePromotionData>();
        if (count != 0) {
            cursor.moveToFirst();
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

    public boolean deletePromotion(String type, String id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        long rid = db.delete(
                "favorite_promotion",
                "type=? and promotion_id=?",
                new String[]{String.valueOf(type), String.valueOf(id)});
        return rid > 0;
    }

    public void close() {
        helper.close();
    }

    public boolean tableExists() {
        return helper.tableExists("favorite_promotion");
    }

}
