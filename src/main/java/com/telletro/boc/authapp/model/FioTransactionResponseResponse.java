/*
 * Read-only verdict consumed by DefaultCreateTransactionV2ResponsePostExecute. That class passes
 * the echoed fidoAuthenticationResponse and the code to the SDK, treats any code but 1200 as
 * failure, and needs both the bio request and its id before the fingerprint step.
 */
package com.telletro.boc.authapp.model;

/**
 * The server's verdict on a transaction response, with the follow-up biometric UAF Auth request.
 */
public class FioTransactionResponseResponse {

    private Long id;
    private String fidoAuthenticationResponse;
    private Integer fidoResponseCode;
    private String fidoResponseMsg;
    private String fidoBioAuthenticationRequest;
    private String bioTransactionRequestId;

    public Long getId() {
        return id;
    }

    public String getFidoAuthenticationResponse() {
        return fidoAuthenticationResponse;
    }

    public Integer getFidoResponseCode() {
        return fidoResponseCode;
    }

    public String getFidoResponseMsg() {
        return fidoResponseMsg;
    }

    public String getFidoBioAuthenticationRequest() {
        return fidoBioAuthenticationRequest;
    }

    public String getBioTransactionRequestId() {
        return bioTransactionRequestId;
    }
}
