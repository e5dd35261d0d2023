/*
 * Manager for the authenticators embedded in the SDK. It reports the Embedded family, priority 0,
 * under a fixed name. It supplies the registration, deregistration and authentication delegates
 * through the factory overrides of AbstractAuthenticatorManager.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.auth.AuthenticationOperation;
import com.qualevik.fido.client.sdk.reg.InternalAuthenticatorRegistration;

/**
 * Manager of the authenticators embedded in this SDK.
 */
public class InternalOperation extends AbstractAuthenticatorManager<SdkAuthenticator> {
    /**
     * AuthenticatorRegistry.getManager can find this manager by this name as well as by an AAID it
     * holds.
     */
    public static final String MANAGER_NAME = "EmbeddedAuthenticatorManager";

    @Override
    protected RegistrationHandler createRegistrationDelegate() {
        return new InternalAuthenticatorRegistration();
    }

    @Override
    protected DeregistrationOperation createDeregistrationDelegate() {
        return new com.qualevik.fido.client.sdk.dereg.AdosDeregistrationHandler();
    }

    /**
     * The return type is fully qualified because the imported AuthenticationOperation is the auth
     * package class, which is what gets created.
     */
    @Override
    protected com.qualevik.fido.client.sdk.operation.AuthenticationOperation createAuthenticationDelegate() {
        return new AuthenticationOperation();
    }

    @Override
    public AuthenticatorType getProtocolFamily() {
        return AuthenticatorType.Embedded;
    }

    @Override
    public String getManagerName() {
        return MANAGER_NAME;
    }
}
