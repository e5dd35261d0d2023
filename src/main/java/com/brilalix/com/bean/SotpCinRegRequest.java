/*
 * Collects the settings for one request identified by a cin value, as seven String fields and
 * three boolean flags with plain accessors and no validation. It shares most fields with
 * SotpAuthRegRequest but adds cin, fioId and isLogin and lacks flag, txnData, usageCode and
 * displayIndicator.
 */
package com.brilalix.com.bean;

public class SotpCinRegRequest {
    private String authType;
    private String cin;
    private String data1;
    private String fioId;
    /**
     * Despite its name this is a String, read through getIsLogin, so any text is accepted rather
     * than only true or false.
     */
    private String isLogin;
    /**
     * The three boolean flags start as false and are read through is-prefixed getters.
     */
    private boolean allowHardTokenAuthSwitching;
    private boolean allowSMSOTPAuthSwitching;
    private String specWordIndicator;
    private boolean useSMSOTPAuth;
    private String wordingIndicator;

    /**
     * This is the only constructor, so anything that builds this type must supply a cin argument;
     * nothing checks it for null, and setCin can still replace it later. Every other field stays
     * null or false until set.
     */
    public SotpCinRegRequest(String cin) {
        this.cin = cin;
    }

    public String getAuthType() {
        return authType;
    }

    public String getCin() {
        return cin;
    }

    public String getData1() {
        return data1;
    }

    public String getFioId() {
        return fioId;
    }

    public String getIsLogin() {
        return isLogin;
    }

    public String getSpecWordIndicator() {
        return specWordIndicator;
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

    public void setCin(String cin) {
        this.cin = cin;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public void setFioId(String fioId) {
        this.fioId = fioId;
    }

    public void setIsLogin(String isLogin) {
        this.isLogin = isLogin;
    }

    public void setSpecWordIndicator(String specWordIndicator) {
        this.specWordIndicator = specWordIndicator;
    }

    public void setUseSMSOTPAuth(boolean useSMSOTPAuth) {
        this.useSMSOTPAuth = useSMSOTPAuth;
    }

    public void setWordingIndicator(String wordingIndicator) {
        this.wordingIndicator = wordingIndicator;
    }
}
