/*
 * Discovers the embedded ADoS authenticator factors; when there is at least one, it creates an
 * ADoS manager, adds it to the manager registry and wraps each factor as a registered
 * authenticator. Each factor becomes a model authenticator and is checked against the SDK licence
 * configuration by AAID. Only licensed factors are registered, both in the manager's own map and
 * in the global authenticator registry. AAIDs are built from a fixed prefix, a per-factor mode
 * code and the authenticator's version code in hex.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.BundleListener;

import java.text.MessageFormat;
import java.util.List;

public class AdosEmbeddedRegistrar extends EmbeddedAuthenticatorRegistrar {

    public AdosEmbeddedRegistrar() {
    }

    private void registerEmbeddedAuthenticator(Authenticator.Factor factor, BundleListener adosAuth, AuthenticatorRegistration adosManager) {
        com.qualevik.fido.client.sdk.model.Authenticator embeddedAuth = buildModelAuthenticator(adosAuth, factor);
        // An unlicensed factor is only logged and is left out of both the manager and the
        // registry, though the manager itself stays added.
        if (SdkContext.getInstance().getInitConfig().isLicensed(embeddedAuth.getAaid()) == true) {
            SdkLogger.debug("Add ADoS embedded authenticator with AAID " + embeddedAuth.getAaid() + " to the registry");
            AdosAuthenticator authenticator = new AdosAuthenticator(embeddedAuth, adosAuth);
            RegisteredAuthenticator<AdosAuthenticator> registered = new RegisteredAuthenticator<>(adosManager, authenticator);
            adosManager.registerAuthenticator(registered);
            AuthenticatorRegistry.getInstance().register(registered);
        } else {
            SdkLogger.warn("Embedded authenticator with AAID " + embeddedAuth.getAaid() + " is NOT licensed.");
        }
    }

    @Override
    protected String buildAaid(Authenticator authenticator, Authenticator.Factor factor) {
        String aaidPrefix = "D409";
        String authenticatorMode;
        String results;
        MessageFormat formatter = new MessageFormat("{0}#{1}{2}");
        switch (factor) {
            case FACE:
                authenticatorMode = "82";
                break;
            case VOICE:
                authenticatorMode = "84";
                break;
            case PASSCODE:
                authenticatorMode = "83";
                break;
            default:
                throw new RuntimeException("Unexpected internal ADoS authenticator factor: " + factor);
        }
        // Version code as at least two uppercase hex digits: 5 becomes 05, 171 becomes AB, and 256
        // becomes 100, which lengthens the AAID.
        String authenticatorModeVersion = String.format("%02X",authenticator.getVersionCode());
        Object [] messageParameters = {aaidPrefix, authenticatorMode, authenticatorModeVersion};
        // With pattern {0}#{1}{2}, FACE with version code 5 gives D409#8205.
        results = formatter.format(messageParameters);
        return results;
    }

    @Override
    public void addEmbeddedAuthenticatorsToRegistry() {
        SdkLogger.debug("Add ADoS Embedded Authenticators to Registry");
        List<Authenticator.Factor> adosAuthenticators = com.qualevik.sdk.authenticator.AuthenticatorRegistry.getAvailableAdosFactors();
        // With no factors, no manager is created or added.
        if(adosAuthenticators.size()>0) {
            // Embedded ADoS Authenticator exists
            // Register the ADoS Manager
            AdosAuthenticatorManager adosManager = new AdosAuthenticatorManager();
            com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance().addManager(adosManager);
            for(Authenticator.Factor factor: adosAuthenticators) {
                SdkLogger.debug("Wrap ADoS embedded SDK ADoS authenticator with factor: " + factor);
                BundleListener adosAuthenticator = com.qualevik.sdk.authenticator.AuthenticatorRegistry.getAdosAuthenticator(factor);
                registerEmbeddedAuthenticator(factor, adosAuthenticator, adosManager);
            }
        }
    }
}
