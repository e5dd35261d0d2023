package com.telletro.boc.authapp.model;

/**
 * The server's FIO registration challenge: a silent and a fingerprint UAF Reg request with their ids.
 */
public class FioRegRequestResponse {

    private String fioId;
    private String fidoSilentRegistrationRequest;
    private String silentRegistrationRequestId;
    private String fidoRegistrationRequest;
    private String registrationRequestId;

    public String getFioId() {
        return fioId;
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

    public String getRegistrationRequestId() {
        return registrationRequestId;
    }
}
