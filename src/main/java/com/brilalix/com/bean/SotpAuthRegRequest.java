/*
 * Collects the settings for one request as seven String fields and four boolean flags, each set
 * and read independently through plain accessors, with no validation or defaults beyond Java's.
 * Compared with SotpCinRegRequest, it has a no-argument constructor and carries flag, txnData,
 * usageCode and displayIndicator instead of cin, fioId and isLogin.
 */
package com.brilalix.com.bean;

public class SotpAuthRegRequest {
    private String authType;
    /**
     * Passed through unchanged; nothing here reads or checks its content.
     */
    private String data1;
    private String flag;
    /**
     * The four boolean flags start as false until set, and their getters use the is prefix, so
     * isAllowHardTokenAuthSwitching pairs with setAllowHardTokenAuthSwitching.
     */
    private boolean allowHardTokenAuthSwitching;
    private boolean allowSMSOTPAuthSwitching;
    private String specWordIndicator;
    /**
     * Free-form text with no format enforced here; it stays null until setTxnData is called.
     */
    private String txnData;
    private String usageCode;
    private boolean useSMSOTPAuth;
    /**
     * Both indicator fields are Strings, so any text value is accepted; displayIndicator is the
     * only indicator stored as a boolean.
     */
    private String wordingIndicator;
    private boolean displayIndicator;
    
    public String getAuthType() {
        return authType;
    }

    public String getData1() {
        return data1;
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

    public boolean isAllowHardTokenAuthSwitching() {
        return allowHardTokenAuthSwitching;
    }

    public boolean isAllowSMSOTPAuthSwitching() {
        return allowSMSOTPAuthSwitching;
    }

    public boolean isDisplayIndicator() {
        return displayIndicator;
    }

    public boolean isUseSMSOTPAuth() {
        return useSMSOTPAuth;
    }

    public void setAllowHardTokenAuthSwitching(boolean allowHardTokenAuthSwitching) {
        this.allowHardTokenAuthSwitching = allowHardTokenAuthSwitching;
    }

    public void setAllowSMSOTPAuthSwitching(boolean allowSMSOTPAuthSwitching) {
        this.allowSMSOTPAuthSwitching = allowSMSOTPAuthSwitching;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public void setDisplayIndicator(boolean displayIndicator) {
        this.displayIndicator = displayIndicator;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setSpecWordIndicator(String specWordIndicator) {
        this.specWordIndicator = specWordIndicator;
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
