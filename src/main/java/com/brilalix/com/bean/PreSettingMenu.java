/*
 * Pairs a bankId with a PreSettingMenuLang result, the same wrapper shape as PreMainMenu but over
 * setting-menu entries.
 */
package com.brilalix.com.bean;

public class PreSettingMenu {
    private String bankId;
    private PreSettingMenuLang result;

    public String getBankId() {
        return bankId;
    }

    public PreSettingMenuLang getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(PreSettingMenuLang result) {
        this.result = result;
    }
}
