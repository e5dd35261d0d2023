/*
 * Answers, through a callback, whether any authenticator set on this device satisfies the policy
 * of a registration or authentication request, without running that request. checkPolicy first
 * refuses calls made before the SDK is initialised. It then validates the request, takes the most
 * preferred message and that message's policy, resolves the app ID, and asks the shared converter
 * to filter the registered authenticators. UafProcessingException failures reach the callback as
 * an error code and message.
 */
package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * Matches the policy of a registration or authentication request against the registered
 * authenticators, without running the operation.
 */
public class PolicyCheckerImpl implements PolicyChecker, IUafClientOperation {

    @Override
    public void checkPolicy(String uafRequest, IFidoSdk.AuthenticatorFilter filter, IUafCheckPolicyCallback callback) {
        // The check comes before parsing, so an uninitialised SDK reports SDK_NOT_INITIALISED
        // whatever the request holds.
        if (!SdkContext.getInstance().isInitialised()) {
            callback.onUafCheckPolicyFailed(Error.SDK_NOT_INITIALISED.getCode(), Error.SDK_NOT_INITIALISED.getMessage());
            return;
        }
        try {
            UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(uafRequest, UafMessageUtils.OpDirection.Request, null);
            // Only the most preferred message is checked, so other messages in the request do not
            // affect the answer.
            UafProtocolMessageBase message = messages[UafMessageUtils.getMostPreferredMessageIndex(messages)];
            Policy policy;
            String userName = null;
            if (message instanceof RegistrationRequest) {
                policy = ((RegistrationRequest) message).policy;
                // Only registration passes a user name to the filter; for authentication it stays
                // null.
                userName = ((RegistrationRequest) message).username;
            } else if (message instanceof AuthenticationRequest) {
                policy = ((AuthenticationRequest) message).policy;
            } else {
                // A message of any other type is reported to the callback as PROTOCOL_ERROR.
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            // A null or zero-length header appID falls back to this app's facet ID.
            String appId = message.header.appID != null && message.header.appID.length() != 0
                    ? message.header.appID : UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
            OperationContext result = SdkContext.getInstance().getAuthenticatorRegConverter().filterByPolicy(
                    AuthenticatorRegistry.getInstance().getAuthenticators(), policy, appId, filter, userName);
            // The answer is true when at least one authenticator set survives filtering, and false
            // when none does.
            callback.onUafCheckPolicyComplete(result.getAuthenticatorSets().length > 0);
        } catch (UafProcessingException e) {
            callback.onUafCheckPolicyFailed(e.getError().getCode(), e.getError().getMessage());
        }
    }
}
