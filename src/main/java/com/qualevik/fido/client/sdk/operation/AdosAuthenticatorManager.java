/*
 * Authenticator manager for the ADoS protocol family, supplying its own registration,
 * authentication and deregistration delegates and a fixed manager name.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.auth.AdosAuthenticationClient;
import com.qualevik.fido.client.sdk.dereg.AdosDeregistrationHandler;
import com.qualevik.fido.client.sdk.reg.AdosRegistrationHandler;

public class AdosAuthenticatorManager extends AbstractAuthenticatorManager<AdosAuthenticator> {

    /**
     * Public and not final. getManagerName returns this value, and other code groups and binds
     * authenticators by that name.
     */
    public static String MANAGER_NAME = "ADoSAuthenticatorManager";

    /**
     * Builds a registrar that discovers the embedded factors, creates a manager and registers
     * every licensed factor.
     */
    public static void registerEmbeddedAuthenticators() {
        AdosEmbeddedRegistrar adosListener = new AdosEmbeddedRegistrar();
        adosListener.addEmbeddedAuthenticatorsToRegistry();
    }

    @Override
    public RegistrationHandler createRegistrationDelegate() {
        return new AdosRegistrationHandler();
    }

    @Override
    protected AuthenticationOperation createAuthenticationDelegate() {
        return new AdosAuthenticationClient();
    }

    @Override
    protected DeregistrationOperation createDeregistrationDelegate() {
        return new AdosDeregistrationHandler();
    }

    @Override
    public AuthenticatorType getProtocolFamily() {
        return AuthenticatorType.ADoS;
    }

    @Override
    public String getManagerName() {
        return MANAGER_NAME;
    }
}
