package com.qualevik.fido.client.sdk.init;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.operation.AdosAuthenticatorManager;
import com.qualevik.fido.client.sdk.operation.EmbeddedAuthenticatorRegistrar;

/**
 * The SDK as initialise leaves it once a licence naming the embedded authenticators has been
 * verified, which no licence in this project is: tests of the jobs the check guards start here,
 * behind the check. Called after initialise (which refused them), it registers the embedded
 * authenticators again as the initialiser does, with their AAIDs taken as licensed; nothing else.
 */
public final class SdkBehindLicence {
    private SdkBehindLicence() {
    }

    public static void registerEmbeddedAuthenticators() {
        SdkContext sdk = SdkContext.getInstance();
        sdk.setInitConfig(new InitConfig(sdk.getBundle()) {
            @Override
            public boolean isAaidLicensed(String aaid) {
                return true;
            }
        });
        com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance().clear();
        com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().clear();
        new EmbeddedAuthenticatorRegistrar().addEmbeddedAuthenticatorsToRegistry();
        AdosAuthenticatorManager.registerEmbeddedAuthenticators();
    }
}
