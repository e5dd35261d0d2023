/*
 * Wraps a bankId string with a FullScreenPromotionLang result. GetPromotionTime, IntroPageBean,
 * MenuUrl, PreMainMenu and PreSettingMenu use the same bankId-plus-result shape.
 */
package com.brilalix.com.bean;

public class FullScreenPromotion {
    private String bankId;
    private FullScreenPromotionLang result;

    public String getBankId() {
        return bankId;
    }

    public FullScreenPromotionLang getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(FullScreenPromotionLang result) {
        this.result = result;
    }
}
