/*
 * Copies entries from the SDK-wide config bundle into a fresh bundle. Only entries whose key
 * starts with the app prefix and whose value is a String are copied. The operation argument is
 * never read, so the result does not depend on which operation asks.
 */
package com.qualevik.fido.client.sdk.app;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.extension.ExtensionBundleProvider;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * Extensions the app configured at initialise for every message: the config entries under
 * com.qualevik.app.
 */
public class AppExtensionProvider implements ExtensionBundleProvider {
    static final String PREFIX = "com.qualevik.app.";

    @Override
    public Bundle provideBundle(ProtocolOperation operation) {
        Bundle config = SdkContext.getInstance().getBundle();
        // With no config bundle the provider returns null rather than an empty bundle.
        if (config == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : config.keySet()) {
            Object value = config.get(key);
            // Prefixed keys with non-String values are dropped. Copied keys keep their prefix.
            if (key.startsWith(PREFIX) && value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }
}
