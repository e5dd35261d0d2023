package com.telletro.boc.authapp.model;

import java.util.List;

/**
 * The AAID sets the server accepts; each inner list is one set.
 */
public class FioCheckAuthenticatorAvailableResponse {

    private List<List<String>> aaids;

    public List<List<String>> getAaids() {
        return aaids;
    }
}
