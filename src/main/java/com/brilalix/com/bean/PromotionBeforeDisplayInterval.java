/*
 * Holds one interval as a string; nothing here parses it or fixes its unit, so readers have to
 * convert it themselves.
 */
package com.brilalix.com.bean;

public class PromotionBeforeDisplayInterval {
    private String promotionBeforeDisplayInterval;

    public String getPromotionBeforeDisplayInterval() {
        return promotionBeforeDisplayInterval;
    }

    public void setPromotionBeforeDisplayInterval(String promotionBeforeDisplayInterval) {
        this.promotionBeforeDisplayInterval = promotionBeforeDisplayInterval;
    }
}
