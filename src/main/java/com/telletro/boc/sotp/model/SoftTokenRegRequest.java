/*
 * Write-only request with five String setters and no getters; each field stays null until its
 * setter runs. asKey and channel are sent again on SoftTokenRegResponse.
 */
package com.telletro.boc.sotp.model;

/**
 * Soft-token registration request the web page relays to its server.
 */
public class SoftTokenRegRequest {

    private String asKey;
    private String channel;
    private String authType;
    private String fioId;
    private String lang;

    public void setAsKey(String asKey) {
        this.asKey = asKey;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setFioId(String fioId) {
        this.fioId = fioId;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
