package com.telletro.boc.sotp.model;

/**
 * When the soft token was registered.
 */
public class SoftTokenRegistrationInfoResponse {

    private String registrationDate;

    public String getRegistrationDate() {
        return registrationDate;
    }
}
