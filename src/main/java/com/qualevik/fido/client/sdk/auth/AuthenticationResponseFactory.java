/*
 * Copies op, appID, serverData and upv from the request header into a new header. It takes the
 * header extensions from the SDK delegate instead of the request, and stores the final challenge
 * as fcParams and the assertions as an array in list order.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.OperationHeader;

import java.util.List;

/**
 * Builds the UAF authentication response for a request: its header, the final challenge and the
 * sign assertions.
 */
public class AuthenticationResponseFactory {
    private AuthenticationResponseFactory() {
    }

    public static AuthenticationResponse create(AuthenticationRequest request, String finalChallenge,
                                                List<AuthenticatorSignAssertion> assertions) {
        AuthenticationResponse response = new AuthenticationResponse();
        response.header = new OperationHeader();
        response.header.op = request.header.op;
        response.header.appID = request.header.appID;
        response.header.serverData = request.header.serverData;
        response.header.upv = request.header.upv;
        // Because the extensions come from the delegate, any exts on the request header are not
        // echoed back.
        response.header.exts = SdkFacade.getDelegate().toExtensionArray();
        response.fcParams = finalChallenge;
        // An empty list yields an empty assertions array.
        response.assertions = assertions.toArray(new AuthenticatorSignAssertion[0]);
        return response;
    }
}
