package com.qualevik.fido.client.sdk.uaf.client;

/**
 * UAF operations relayed to an external UAF client.
 */
public enum ClientOperation {
    Discover, Registration, Authentication, Deregistration
}
