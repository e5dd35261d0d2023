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

    /**
     * Final challenge (base64url FinalChallengeParams) the assertions are bound to.
     */
    public String finalChallenge;

    /**
     * Set once an external client's final challenge replaced the SDK's own.
     */
    public boolean fcParamsUpdated;

    /**
     * The app passed the callback with server data relay.
     */
    public boolean extendedCallback;

    public RegistrationOperation() {
    }

    /**
     * Copies the base fields and shares the same callbacks object, so both operations report to
     * one delegate.
     */
    public RegistrationOperation(RegistrationOperation other) {
        super(other);
        this.callbacks = other.callbacks;
        this.finalChallenge = other.finalChallenge;
        this.fcParamsUpdated = other.fcParamsUpdated;
        this.extendedCallback = other.extendedCallback;
    }
}
