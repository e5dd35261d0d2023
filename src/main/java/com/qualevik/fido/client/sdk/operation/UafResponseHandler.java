package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.uaf.UafActivity;

/**
 * Processes a UAF activity and reports errors to the supplied handler.
 */
public interface UafResponseHandler {

    interface ErrorHandler {
        /**
         * The requestCode ties the error to the request being processed, and throwable may carry
         * the cause.
         */
        void onError(int requestCode, String reason, Throwable throwable);
    }

    void process(UafActivity activity, ErrorHandler errorHandler);
    void reportError(String reason, Error error);
    public int getStatus();
}
