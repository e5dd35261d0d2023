package com.telletro.boc.authapp.exception;

import com.telletro.boc.authapp.model.Error;

/**
 * Thrown when a FIDO step of the app fails; holds the Error to report.
 */
public class FidoAppException extends RuntimeException {

    private final Error error;

    public FidoAppException(Error error) {
        super(error == null ? null : error.toString());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
