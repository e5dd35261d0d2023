/*
 * Carries three strings, each set separately: the device token, the id of the bio authentication
 * request being answered, and the fingerprint UAF response. There are no getters, and each field
 * stays null until its setter runs.
 */
package com.telletro.boc.authapp.model;

/**
 * The fingerprint UAF authentication response the app sends for a FIO transaction.
 */
public class FioAuthenticationResponse {

    private String deviceToken;
    private String bioAuthenticationRequestId;
    private String fidoBioAuthenticationResponse;

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setBioAuthenticationRequestId(String bioAuthenticationRequestId) {
        this.bioAuthenticationRequestId = bioAuthenticationRequestId;
    }

    public void setFidoBioAuthenticationResponse(String fidoBioAuthenticationResponse) {
        this.fidoBioAuthenticationResponse = fidoBioAuthenticationResponse;
    }
}
