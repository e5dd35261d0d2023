package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * Represents the operation to process deregistration requests.
 */
public interface DeregistrationOperation extends CancellableOperation{

    /**
     * The callback used on the completion of a deregistration operation
     */
    interface DeregistrationCallback {
        /**
         * onSuccess carries no result data, and failures arrive as an Error through onError.
         */
        void onSuccess();
        void onError(Error error);
    }

    /**
     * Begin the process of a deregistration operation
     *
     * @param operationContext The context of the operation
     * @param callback The callback to be used on successful or unsuccessful completion.
     */
    void deregister(DeregistrationContext operationContext
            , DeregistrationCallback callback);
}
