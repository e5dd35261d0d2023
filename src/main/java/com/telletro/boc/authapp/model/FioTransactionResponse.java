/*
 * Write-only body with setters and no getters. submitTransactionResponse in
 * DefaultCreateTransactionRequestPostExecute fills all three fields, taking the id from the
 * request's transactionRequestId.
 */
package com.telletro.boc.authapp.model;

/**
 * The app's UAF Auth response to a transaction request.
 */
public class FioTransactionResponse {

    private String deviceToken;
    private String authenticationRequestId;
    private String fidoAuthenticationResponse;

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setAuthenticationRequestId(String authenticationRequestId) {
        this.authenticationRequestId = authenticationRequestId;
    }

    public void setFidoAuthenticationResponse(String fidoAuthenticationResponse) {
        this.fidoAuthenticationResponse = fidoAuthenticationResponse;
    }
}
