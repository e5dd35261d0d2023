/*
 * A plain mutable holder for the settings of one authentication request: auth type, a flag,
 * transaction data, a usage code, wording indicators and two boolean switches. Each value is read
 * and written only through its own getter and setter, with no checks, conversions or defaults
 * beyond what Java gives.
 */
package com.telletro.boc.sotp.model;

/**
 * There is no explicit constructor, so the default one leaves every String field null until its
 * setter is called.
 */
public class SotpAuthRegRequest {

    private String authType;
    private String flag;
    /**
     * Primitive booleans default to false, so an indicator that was never set reads as false
     * rather than null.
     */
    private boolean displayIndicator;
    /**
     * Kept separate from displayIndicator; the two switches are set and read independently.
     */
    private boolean useSMSOTPAuth;
    private String usageCode;
    private String txnData;
    private String wordingIndicator;
    private String specWordIndicator;

    public String getAuthType() {
        return authType;
    }

    public String getFlag() {
        return flag;
    }

    public String getSpecWordIndicator() {
        return specWordIndicator;
    }

    public String getTxnData() {
        return txnData;
    }

    public String getUsageCode() {
        return usageCode;
    }

    public String getWordingIndicator() {
        return wordingIndicator;
    }

    public boolean isDisplayIndicator() {
        return displayIndicator;
    }

    public boolean isUseSMSOTPAuth() {
        return useSMSOTPAuth;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setDisplayIndicator(boolean displayIndicator) {
        this.displayIndicator = displayIndicator;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setTxnData(String txnData) {
        this.txnData = txnData;
    }

    public void setUsageCode(String usageCode) {
        this.usageCode = usageCode;
    }

    public void setUseSMSOTPAuth(boolean useSMSOTPAuth) {
        this.useSMSOTPAuth = useSMSOTPAuth;
    }

    public void setWordingIndicator(String wordingIndicator) {
        this.wordingIndicator = wordingIndicator;
    }

}
