/*
 * Authentication operation that can be cancelled. It starts from an authentication state and an
 * operation context, and an event listener receives progress, lock warnings and completion.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.policy.OperationContext;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;

public interface CancellableAuthentication extends IUafCancellableClientOperation {

    void startAuthentication(com.qualevik.fido.client.sdk.operation.AuthenticationState state,
                             OperationContext options,
                             AuthenticationEventListener listener);
}
