/*
 * Reports a discovery call's outcome: the discovered data, or an error code and message.
 */
package com.qualevik.fido.client.sdk.core;

/** Result of discover(). */
public interface IUafDiscoverCallback {
    void onUafDiscoverComplete(com.qualevik.fido.client.sdk.model.DiscoveryData discoveryData);

    void onUafDiscoverFailed(int errorCode, String errorMessage);
}
