package com.qualevik.fido.client.sdk.settings;

import com.qualevik.fido.client.sdk.extension.ConfigStore;

/**
 * Personal data in the extensions is encrypted when the server has sent its data encryption key
 * chain.
 */
public class PiiSettings {
    private PiiSettings() {
    }

    public static boolean isEncryptionEnabled(ConfigStore store) {
        return store.getStringOrDefault("com.qualevik.sdk.ados.decChain", null) != null;
    }
}
