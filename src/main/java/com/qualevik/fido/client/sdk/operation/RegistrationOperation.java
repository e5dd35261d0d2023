package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.reg.RegistrationRecord;

/**
 * Registration operation context.
 *
 */
public class RegistrationOperation extends ProtocolOperation<RegistrationRecord, RegistrationRequest> {

    /**
     * Original callback.
     */
    public CallbackDelegate callbacks;

    public RegistrationOperation() {
    }

    /**
     * Copies the base fields and shares the same callbacks object, so both operations report to
     * one delegate.
     */
    public RegistrationOperation(RegistrationOperation other) {
        super(other);
        this.callbacks = other.callbacks;
    }
}
