package com.qualevik.fido.client.sdk.operation;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.AttemptCounter;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;

import java.util.List;

/**
 * Operational context accumulated during a UAF protocol operation.
 *
 * @param <T> Type of the per-authenticator operation entries.
 * @param <U> Type of the incoming Message to this operation.
 */
public abstract class ProtocolOperation<T extends OperationBase, U extends UafProtocolMessageBase> {

    /**
     * Protocol messages to be processed to complete the operation.
     */
    public U[] messages;

    /**
     * List of authenticator groups for this operation.
     */
    public List<AuthenticatorGroup> authenticatorGroups;

    /**
     * Authenticator wrappers to be used in the operation.
     */
    public List<AuthenticatorList<T>> wrappers;

    /**
     * Current position in traversing the messages  array of request messages.
     */
    public int messageIndex;

    /**
     * Current authenticator group index selected.
     */
    public int currentIndex;

    public String requestId;

    public String origin;

    public Bundle extras;

    public boolean isComplete;

    public int retryCount;

    public boolean isTransaction;

    public AttemptCounter callbackState;

    public ProtocolOperation() {
    }

    /**
     * Copies message position, ids, extras and the attempt counter by reference. Groups, wrappers,
     * currentIndex, isComplete, retryCount and isTransaction are not copied.
     */
    public ProtocolOperation(ProtocolOperation<T, U> other) {
        this.messages = other.messages;
        this.messageIndex = other.messageIndex;
        this.requestId = other.requestId;
        this.origin = other.origin;
        this.callbackState = other.callbackState;
        this.extras = other.extras;
    }

    public U getCurrentMessage() {
        // messageIndex must lie within the messages array.
        return messages[messageIndex];
    }

    /**
     * Both lists must already exist. currentIndex ends equal to the list size, which is one past
     * the last group.
     */
    protected void copyFrom(ProtocolOperation<T, U> other) {
        this.authenticatorGroups.addAll(other.authenticatorGroups);
        this.currentIndex = this.authenticatorGroups.size();
        this.wrappers.addAll(other.wrappers);
    }

    public AuthenticatorGroup getCurrentGroup() {
        // currentIndex must be a valid group index.
        return authenticatorGroups.get(currentIndex);
    }

}
