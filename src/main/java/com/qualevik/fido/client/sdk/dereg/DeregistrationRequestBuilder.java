/*
 * Builds a Dereg message on the device. addAuthenticator appends one aaid/keyID entry to a
 * caller-owned list. buildRequest wraps that list under a version 1.0 Dereg header for the app and
 * serialises it.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Version;

import java.util.List;

/**
 * Builds a UAF deregistration request on the device, from stored registrations.
 */
class DeregistrationRequestBuilder {
    private DeregistrationRequestBuilder() {
    }

    /**
     * A null keyId gives an entry without a key id, which AdosDeregistrationHandler treats as all
     * keys of that AAID.
     */
    static void addAuthenticator(List<DeregisterAuthenticator> authenticators, String aaid, String keyId) {
        DeregisterAuthenticator authenticator = new DeregisterAuthenticator();
        authenticator.aaid = aaid;
        authenticator.keyID = keyId;
        authenticators.add(authenticator);
    }

    static String buildRequest(List<DeregisterAuthenticator> authenticators, String appId) {
        DeregistrationRequest request = new DeregistrationRequest();
        request.header = new OperationHeader();
        request.header.op = Operation.Dereg;
        request.header.upv = new Version(1, 0);
        request.header.appID = appId;
        request.authenticators = authenticators.toArray(new DeregisterAuthenticator[0]);
        // Wrapped in a one-element array because UAF messages travel as JSON arrays of requests.
        return new Gson().toJson(new DeregistrationRequest[] { request });
    }
}
