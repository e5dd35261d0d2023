package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.model.DeregistrationRequest;

/**
 * A deregistration request and the app id it applies to.
 */
public class DeregistrationContext {
    public DeregistrationRequest request;
    public String appId;
}
