/*
 * Mostly read-only challenge: every field has a getter, and only fidoRegistrationRequest also has
 * a setter, so that request can be replaced before use. Each UAF request is paired with its own
 * id, the silent one with silentRegistrationRequestId and the normal one with
 * registrationRequestId. SoftTokenRegResponse has matching silent and normal challenge-id fields
 * for the answer.
 */
package com.telletro.boc.sotp.model;

/**
 * The server's soft-token registration challenge: the UAF Reg requests (silent first when newRegInd) and the terms pages.
 */
public class SoftTokenRegRequestResponse {

    private String fioId;
    /**
     * Primitive, so an unset indicator reads false and the silent request is then not expected
     * first.
     */
    private boolean newRegInd;
    private String fidoSilentRegistrationRequest;
    private String silentRegistrationRequestId;
    private String fidoRegistrationRequest;
    private String registrationRequestId;
    private String fidoAuthenticationResponse;
    /**
     * Integer that is null until set; unbox it only after a null check.
     */
    private Integer fidoResponseCode;
    private String authType;
    private String tcUrl;
    private String pcdUrl;

    public String getFioId() {
        return fioId;
    }

    public boolean isNewRegInd() {
        return newRegInd;
    }

    public String getFidoSilentRegistrationRequest() {
        return fidoSilentRegistrationRequest;
    }

    public String getSilentRegistrationRequestId() {
        return silentRegistrationRequestId;
    }

    public String getFidoRegistrationRequest() {
        return fidoRegistrationRequest;
    }

    public void setFidoRegistrationRequest(String fidoRegistrationRequest) {
        this.fidoRegistrationRequest = fidoRegistrationRequest;
    }

    public String getRegistrationRequestId() {
        return registrationRequestId;
    }

    public String getFidoAuthenticationResponse() {
        return fidoAuthenticationResponse;
    }

    public Integer getFidoResponseCode() {
        return fidoResponseCode;
    }

    public String getAuthType() {
        return authType;
    }

    public String getTcUrl() {
        return tcUrl;
    }

    public String getPcdUrl() {
        return pcdUrl;
    }
}
