package com.telletro.boc.authapp.model;

/**
 * FIO registration request the web page relays to its server: the customer number and the proxy flag.
 */
public class FioRegRequest {

    private String cin;
    private String proxyFlag;

    public FioRegRequest(String cin, String proxyFlag) {
        this.cin = cin;
        this.proxyFlag = proxyFlag;
    }

    public String getCin() {
        return cin;
    }
}
