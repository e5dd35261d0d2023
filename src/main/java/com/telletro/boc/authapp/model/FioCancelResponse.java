package com.telletro.boc.authapp.model;

/**
 * Tells the server that a FIO transaction was cancelled.
 */
public class FioCancelResponse {

    private String deviceToken;
    private String authenticationRequestId;
}
