package com.telletro.boc.authapp.exception;

import com.telletro.boc.authapp.model.Error;

/**
 * Thrown when the relying-party server cannot be reached (codes 900 to 902).
 */
public class CommunicationsException extends RuntimeException {

    private final Error error;

    public CommunicationsException(Error error) {
        super(error == null ? null : error.toString());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
