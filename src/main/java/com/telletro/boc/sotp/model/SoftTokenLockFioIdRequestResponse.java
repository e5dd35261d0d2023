package com.telletro.boc.sotp.model;

/**
 * The server's UAF Auth request for locking a FIO id, and its id.
 */
public class SoftTokenLockFioIdRequestResponse {

    private String fidoAuthenticationRequest;
    private String authenticationRequestId;

    public String getFidoAuthenticationRequest() {
        return fidoAuthenticationRequest;
    }

    public String getAuthenticationRequestId() {
        return authenticationRequestId;
    }
}
