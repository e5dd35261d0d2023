/*
 * A mutable holder for registration parameters tied to a cin, together with an auth type, fioId, a
 * login marker, wording indicators and an SMS-OTP switch. The cin is given when the object is
 * built and can be replaced later through setCin; the other strings start null and useSMSOTPAuth
 * starts false.
 */
package com.telletro.boc.sotp.model;

public class SotpCinRegRequest {

    private String authType;
    private String cin;
    private String fioId;
    /**
     * Held as a String, not a boolean, so its getter returns whatever text was set, or null if
     * never set.
     */
    private String isLogin;
    private boolean useSMSOTPAuth;
    private String wordingIndicator;
    private String specWordIndicator;

    /**
     * The only constructor, so every instance is created with a cin argument, which is stored
     * exactly as passed.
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

    public boolean isUseSMSOTPAuth() {
        return useSMSOTPAuth;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setCin(String cin) {
        this.cin = cin;
    }

    public void setFioId(String fioId) {
        this.fioId = fioId;
    }

    public void setIsLogin(String isLogin) {
        this.isLogin = isLogin;
    }

    public void setUseSMSOTPAuth(boolean useSMSOTPAuth) {
        this.useSMSOTPAuth = useSMSOTPAuth;
    }

    public void setWordingIndicator(String wordingIndicator) {
        this.wordingIndicator = wordingIndicator;
    }


}
