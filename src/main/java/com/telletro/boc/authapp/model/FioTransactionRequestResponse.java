package com.telletro.boc.authapp.model;

/**
 * The server's UAF Auth request for a transaction (empty when there is none) and its id.
 */
public class FioTransactionRequestResponse {

    private String fidoAuthenticationRequest;
    private String transactionRequestId;

    public String getFidoAuthenticationRequest() {
        return fidoAuthenticationRequest;
    }

    public String getTransactionRequestId() {
        return transactionRequestId;
    }
}
