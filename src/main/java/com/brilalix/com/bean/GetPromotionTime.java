/*
 * Pairs a bankId with a PromotionBeforeDisplayInterval result, which holds its single interval
 * value as a string.
 */
package com.brilalix.com.bean;

public class GetPromotionTime {
    private String bankId;
    private PromotionBeforeDisplayInterval result;

    public String getBankId() {
        return bankId;
    }

    public PromotionBeforeDisplayInterval getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(PromotionBeforeDisplayInterval result) {
        this.result = result;
    }
}
