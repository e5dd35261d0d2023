/*
 * Declares queries that report whether a registration is stored for an app, user and AAID, whether
 * an AAID belongs to the SDK, and which authenticators match the policy of a request.
 */
package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.core.IUafCheckForRegistrationsCallback;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;

/**
 * Answers which registrations this device holds.
 */
public interface RegistrationChecker {
    void checkForRegistrations(String appId, String userName, String aaid, IUafCheckForRegistrationsCallback callback);

    boolean isRegistered(String aaid, String userName, String appId);

    boolean isSdkAuthenticator(String aaid);

    AuthenticatorReg[] getMatchingAuthenticatorList(String uafRequest, String userName, String appId);

    AuthenticatorReg[][] getMatchingAuthenticators(String uafRequest, String userName, String appId);
}
