/*
 * Adds a device health result to an operation when the "com.qualevik.sdk.healthCheck" setting is
 * "true", and returns null otherwise. The value comes from a RootBeer root check.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.scottyab.rootbeer.RootBeer;

public class RootCheckExtensionProvider implements ExtensionBundleProvider {

    ConfigStore settings;

    /**
     * Default constructor which initializes the reference to the settings.
     */
    public RootCheckExtensionProvider() {
        settings = SdkFacade.getDelegate();
    }

    @Override
    public Bundle provideBundle(ProtocolOperation operation) {

        if (Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.healthCheck", "false"))) {

            Bundle bundle = new Bundle();
            // The stored value is the inverse of the root check: a rooted device gives "false".
            bundle.putString("com.qualevik.sdk.response.healthCheck",
                    new Boolean(!isDeviceRooted()).toString());

            return bundle;
        } else {
            return null;
        }
    }

    public boolean isDeviceRooted() {
        // A new RootBeer instance is built on each call, using the context held by SdkContext.
        RootBeer rootbeer = new RootBeer(SdkContext.getInstance().getContext());
        return rootbeer.isRooted();
    }
}
