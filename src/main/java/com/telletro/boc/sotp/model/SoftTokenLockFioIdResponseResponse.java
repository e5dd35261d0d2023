/*
 * Read-only lock verdict; fidoResponseCode is an Integer and starts null, so check it before
 * unboxing.
 */
package com.telletro.boc.sotp.model;

/**
 * The server's verdict on a lock.
 */
public class SoftTokenLockFioIdResponseResponse {

    private String fidoAuthenticationResponse;
    private Integer fidoResponseCode;

    public String getFidoAuthenticationResponse() {
        return fidoAuthenticationResponse;
    }

    public Integer getFidoResponseCode() {
        return fidoResponseCode;
    }
}
