/*
 * Declares a cancellable client operation whose start takes a registration operation, an
 * OperationContext and an OperationCallback.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.operation.RegistrationOperation;
import com.qualevik.fido.client.sdk.policy.OperationContext;

public interface RegistrationClientOperation
    extends IUafCancellableClientOperation
{
    void start(RegistrationOperation operation, OperationContext context, OperationCallback callback);
}
