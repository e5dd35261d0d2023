/*
 * Pairs a bankId with a PreMainMenuLang result, which holds the per-locale lists of
 * PreMainMenuConfig entries.
 */
package com.brilalix.com.bean;

public class PreMainMenu {
    private String bankId;
    private PreMainMenuLang result;

    public String getBankId() {
        return bankId;
    }

    public PreMainMenuLang getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(PreMainMenuLang result) {
        this.result = result;
    }
}
