/*
 * Pairs a bankId with a MenuUrlLang result, mirroring the other bankId-plus-result wrappers in
 * this package.
 */
package com.brilalix.com.bean;

public class MenuUrl {
    private String bankId;
    private MenuUrlLang result;

    public String getBankId() {
        return bankId;
    }

    public MenuUrlLang getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(MenuUrlLang result) {
        this.result = result;
    }
}
