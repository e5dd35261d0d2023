/*
 * Builds the RegistrationResponse model returned for a registration request. Both overloads copy
 * op, appID, serverData and upv from the request header, take header extensions from the
 * delegate's toExtensionArray, and set fcParams to the given final challenge. They differ only in
 * whether one assertion or a list fills the assertions array.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;

import java.util.List;

public class RegistrationResponseBuilder {

    public static RegistrationResponse buildResponse(
        RegistrationRequest request,
        String finalChallenge,
        AuthenticatorRegistrationAssertion assertion
    ) {

        RegistrationResponse response = new RegistrationResponse();
        response.header = new OperationHeader();
        response.header.op = request.header.op;
        response.header.appID = request.header.appID;
        response.header.serverData = request.header.serverData;
        response.header.upv = request.header.upv;
        response.header.exts = SdkFacade.getDelegate().toExtensionArray();
        response.fcParams = finalChallenge;
        // The single assertion is wrapped in a one-element array, even when it is null.
        response.assertions = new AuthenticatorRegistrationAssertion[1];
        response.assertions[0] = assertion;

        return response;
    }

    public static RegistrationResponse buildResponse(
            RegistrationRequest request,
            String finalChallenge,
            List<AuthenticatorRegistrationAssertion> assertions) {

        RegistrationResponse response = new RegistrationResponse();
        response.header = new OperationHeader();
        response.header.op = request.header.op;
        response.header.appID = request.header.appID;
        response.header.serverData = request.header.serverData;
        response.header.upv = request.header.upv;
        response.header.exts = SdkFacade.getDelegate().toExtensionArray();
        response.fcParams = finalChallenge;
        // toArray fills the presized array in list order, so an empty list gives an empty
        // assertions array.
        response.assertions = new AuthenticatorRegistrationAssertion[assertions.size()];
        response.assertions = assertions.toArray(response.assertions);

        return response;
    }
}
