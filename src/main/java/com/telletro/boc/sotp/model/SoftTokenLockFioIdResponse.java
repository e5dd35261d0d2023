package com.telletro.boc.sotp.model;

/**
 * The app's UAF Auth response confirming the lock of its FIO id.
 */
public class SoftTokenLockFioIdResponse {

    private String fidoAuthenticationResponse;
    private String authenticationRequestId;

    public String getFidoAuthenticationResponse() {
        return fidoAuthenticationResponse;
    }

    public void setFidoAuthenticationResponse(String fidoAuthenticationResponse) {
        this.fidoAuthenticationResponse = fidoAuthenticationResponse;
    }

    public void setAuthenticationRequestId(String authenticationRequestId) {
        this.authenticationRequestId = authenticationRequestId;
    }
}
