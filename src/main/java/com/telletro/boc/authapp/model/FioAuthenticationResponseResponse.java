/*
 * A holder with getters only: the returned UAF response, a numeric code and a message. Each stays
 * null unless set from outside these methods.
 */
package com.telletro.boc.authapp.model;

/**
 * The server's verdict on a FIO fingerprint authentication.
 */
public class FioAuthenticationResponseResponse {

    private String fidoBioAuthenticationResponse;
    /**
     * A boxed Integer, so it can be null; check for null before unboxing.
     */
    private Integer fidoBioResponseCode;
    private String fidoBioResponseMsg;

    public String getFidoBioAuthenticationResponse() {
        return fidoBioAuthenticationResponse;
    }

    public Integer getFidoBioResponseCode() {
        return fidoBioResponseCode;
    }

    public String getFidoBioResponseMsg() {
        return fidoBioResponseMsg;
    }
}
