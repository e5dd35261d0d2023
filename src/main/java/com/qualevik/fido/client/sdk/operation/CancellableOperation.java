package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;

/**
 * Represents an operation that can be cancelled
 */
public interface CancellableOperation extends IUafCancellableClientOperation {

    /**
     * Callback used when handling results
     */
    interface ErrorCallback {
        /**
         * This interface has no success callback, so a response handled without error produces no
         * call here.
         */
        void onError(Error error);
    }

    /**
     * Supply a response to the operation
     *
     * @param requestCode The request code for the operation
     * @param data The data to be processed as part of the result for the operation
     * @param callback The callback used when there is an error servicing the response
     */
    void handleResponse(int requestCode, String data, ErrorCallback callback);
}
