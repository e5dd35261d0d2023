/*
 * Table names and create statements for the local promotion database. TABLE_SCHEMAS pairs each
 * table name with the statement that creates it.
 */
package com.brilalix.com.db;

public class FavoritePromotionSchema {
	
	public static final String TABLE_FAVORITE_PROMOTION = "favorite_promotion";
	public static final String TABLE_ACTIVITY_DETAIL = "ACTIVITY_DETAIL";
	public static final String TABLE_FAVORITE_PROMOTION_NEW = "favorite_promotion_new";
	
	/**
	 * UNIQUE(promotion_id,type) lets a promotion appear only once for each type.
	 */
	private static final String CREATE_TABLE_FAVORITE_PROMOTION_NEW =
            "create table if not exists " + TABLE_FAVORITE_PROMOTION_NEW + " (" +
    			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "promotion_id VARCHAR(100) ," +
			    "type VARCHAR(100)," +
			    "time VARCHAR(100)," +
			    "UNIQUE(promotion_id,type)" +
                ");";

	/**
	 * Only the new favorite table has a create statement here.
	 */
	public static final String TABLE_SCHEMAS[][] = {
        {TABLE_FAVORITE_PROMOTION_NEW, CREATE_TABLE_FAVORITE_PROMOTION_NEW}
    };

}
