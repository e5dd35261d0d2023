/*
 * Holds one favorite promotion as both DAOs read and write it: an id, a type and an expire date,
 * all strings.
 */
package com.brilalix.com.db.model;

public class FavoritePromotionData {

    private String promotionID;
    private String type;
    /**
     * Written to and read from the "time" column. The DAOs store it as given, with no format
     * check.
     */
    private String expireDate;

    public String getExpireDate() {
        return expireDate;
    }

    public String getPromotionID() {
        return promotionID;
    }

    public String getType() {
        return type;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setPromotionID(String promotionID) {
        this.promotionID = promotionID;
    }

    public void setType(String type) {
        this.type = type;
    }

}
