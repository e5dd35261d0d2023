/*
 * Implements registration queries against the SDK's stored records and its authenticator registry.
 * Each query first requires an initialised SDK and throws UafProcessingException otherwise; only
 * checkForRegistrations turns that exception into a callback failure. A missing or empty app ID is
 * replaced by this app's facet ID before records are searched or policies are matched. Both
 * matching methods share match, which validates the request, takes the policy of its most
 * preferred message and filters the registered authenticators. One method converts the result as a
 * flat list, and the other converts it set by set.
 */
package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafCheckForRegistrationsCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * Registration queries over the stored records and the policy of a request.
 */
public class RegistrationCheckerImpl implements RegistrationChecker, IUafClientOperation {

    private static void checkInitialised() {
        if (!SdkContext.getInstance().isInitialised()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }
    }

    /**
     * A null or zero-length appId resolves to the facet ID; any other value is returned unchanged.
     */
    private static String facet(String appId) {
        return appId != null && appId.length() != 0 ? appId : UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
    }

    @Override
    public void checkForRegistrations(String appId, String userName, String aaid, IUafCheckForRegistrationsCallback callback) {
        try {
            // Only UafProcessingException is mapped to the failure callback; any other exception
            // reaches the caller.
            callback.onUafCheckForRegistrationsComplete(isRegistered(aaid, userName, appId));
        } catch (UafProcessingException e) {
            callback.onUafCheckForRegistrationsFailed(e.getError().getCode(), e.getError().getMessage());
        }
    }

    @Override
    public boolean isRegistered(String aaid, String userName, String appId) {
        checkInitialised();
        // Any matching record counts as registered; zero records means not registered.
        return SdkContext.getInstance().getSettings().getRecords(aaid, facet(appId), userName).length > 0;
    }

    @Override
    public boolean isSdkAuthenticator(String aaid) {
        checkInitialised();
        // Answers from the registry's list of local AAIDs, not from the stored registrations.
        return AuthenticatorRegistry.getInstance().isLocalAaid(aaid);
    }

    @Override
    public AuthenticatorReg[] getMatchingAuthenticatorList(String uafRequest, String userName, String appId) {
        OperationContext context = match(uafRequest, userName, appId);
        // Flattens the matched authenticators regardless of set and converts them with the app ID
        // held in the match result and the caller's user name.
        return SdkContext.getInstance().getAuthenticatorRegConverter().convert(context.getAuthenticators(), context.appId, userName);
    }

    @Override
    public AuthenticatorReg[][] getMatchingAuthenticators(String uafRequest, String userName, String appId) {
        OperationContext context = match(uafRequest, userName, appId);
        Authenticator[][] sets = context.getAuthenticatorSets();
        // Keeps the set structure: result[i] holds the converted authenticators of set i, so a
        // match with no sets gives an empty outer array.
        AuthenticatorReg[][] result = new AuthenticatorReg[sets.length][];
        for (int i = 0; i < sets.length; i++) {
            result[i] = SdkContext.getInstance().getAuthenticatorRegConverter().convert(sets[i], context.appId, userName);
        }
        return result;
    }

    private OperationContext match(String uafRequest, String userName, String appId) {
        checkInitialised();
        UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(uafRequest, UafMessageUtils.OpDirection.Request, null);
        UafProtocolMessageBase message = messages[UafMessageUtils.getMostPreferredMessageIndex(messages)];
        Policy policy;
        if (message instanceof RegistrationRequest) {
            policy = ((RegistrationRequest) message).policy;
        } else if (message instanceof AuthenticationRequest) {
            policy = ((AuthenticationRequest) message).policy;
        } else {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        // A caller's appId wins over the header appID, even when it is empty. For example, an
        // appId of zero length goes straight to the facet ID, and the header is never consulted.
        String facet = facet(appId != null ? appId : message.header.appID);
        // No filter and no user name are passed, only the policy and the resolved facet.
        return SdkContext.getInstance().getAuthenticatorRegConverter().filterByPolicy(
                AuthenticatorRegistry.getInstance().getAuthenticators(), policy, facet, null, null);
    }
}
