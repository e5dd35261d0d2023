package com.telletro.boc.authapp.exception;

import com.telletro.boc.authapp.model.Error;

/**
 * Thrown when the relying-party server answers with an error status; holds the Error it sent.
 */
public class ServerError extends RuntimeException {

    private final Error error;

    public ServerError(Error error) {
        super(error == null ? null : error.toString());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
