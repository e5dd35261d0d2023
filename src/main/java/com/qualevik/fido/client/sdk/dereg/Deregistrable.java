/*
 * Runs a deregistration from its request string and reports through the given callback.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;

/**
 * Runs UAF deregistrations.
 */
public interface Deregistrable {
    void deregister(String deregistrationRequest, IUafDeregistrationCallback callback);
}
