/*
 * Pairs a count kept as text with a list of FavoritePromotionData records, both null until set.
 * Nothing here parses the count or checks it against the list size.
 */
package com.brilalix.com.bean;

import com.brilalix.com.db.model.FavoritePromotionData;

import java.util.List;

public class FavPromoBean {
    private String effectiveQuantity;
    private List<FavoritePromotionData> expireData;

    public String getEffectiveQuantity() {
        return effectiveQuantity;
    }

    public List<FavoritePromotionData> getExpireData() {
        return expireData;
    }

    public void setEffectiveQuantity(String effectiveQuantity) {
        this.effectiveQuantity = effectiveQuantity;
    }

    public void setExpireData(List<FavoritePromotionData> expireData) {
        this.expireData = expireData;
    }
}
