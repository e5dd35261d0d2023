package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * The extensions the app passed with the operation (the Bundle given to register or authenticate)
 * whose keys are in the SDK's response namespace.
 */
public class ContextExtensionProvider implements ExtensionBundleProvider {
    @Override
    public Bundle provideBundle(ProtocolOperation operation) {
        if (operation == null || operation.extras == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : operation.extras.keySet()) {
            Object value = operation.extras.get(key);
            if (key.startsWith("com.qualevik.sdk.response.") && value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }
}
