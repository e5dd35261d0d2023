/*
 * Pairs a bankId with an IntroPageLang result that holds per-locale lists of IntroPageConfig
 * entries.
 */
package com.brilalix.com.bean;

public class IntroPageBean {
    private String bankId;
    private IntroPageLang result;

    public String getBankId() {
        return bankId;
    }

    public IntroPageLang getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(IntroPageLang result) {
        this.result = result;
    }
}
