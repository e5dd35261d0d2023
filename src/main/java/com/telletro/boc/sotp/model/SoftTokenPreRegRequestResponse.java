package com.telletro.boc.sotp.model;

/**
 * The server's answer to a soft-token pre-registration: the FIO id it holds for the stored key.
 */
public class SoftTokenPreRegRequestResponse {

    private String fioId;

    public String getFioId() {
        return fioId;
    }
}
