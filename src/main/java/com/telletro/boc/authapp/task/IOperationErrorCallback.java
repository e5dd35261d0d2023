package com.telletro.boc.authapp.task;

import com.telletro.boc.authapp.model.Error;

/**
 * Told when an operation of the app fails, with the Error to report.
 */
public interface IOperationErrorCallback {
    void onError(Error error);
}
