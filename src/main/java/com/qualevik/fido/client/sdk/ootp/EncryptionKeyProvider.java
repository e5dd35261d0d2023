/*
 * Adds an RSA public key, for encrypting confirmation OTPs, to the extension bundle, but only when
 * the OTP setting is enabled in the config store. The key pair is kept in KeyPairStore and created
 * on first use, so later operations reuse the same key.
 */
package com.qualevik.fido.client.sdk.ootp;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.extension.ConfigStore;
import com.qualevik.fido.client.sdk.extension.ExtensionBundleProvider;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.qualevik.fido.client.sdk.uaf.keystore.KeyPairStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class EncryptionKeyProvider implements ExtensionBundleProvider {

    /**
     * Config source, taken from SdkFacade when the object is constructed.
     */
    ConfigStore configStore = SdkFacade.getDelegate();

    /**
     * Generates and stores a 2048-bit RSA pair only if the store holds none. Otherwise the
     * existing pair is returned.
     */
    private String encodedPublicKey() throws NoSuchAlgorithmException {
        KeyPair pair = KeyPairStore.getInstance().getKeyPair();
        if (pair == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);

            pair = kpg.generateKeyPair();
            KeyPairStore.getInstance().storeKeyPair(pair);
        }
        PublicKey publicKey = pair.getPublic();

        // URL-safe Base64 without line breaks, so the string fits a single extension value.
        return Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    @Override
    public Bundle provideBundle(ProtocolOperation op) {

        // A missing setting defaults to "false". Any value other than "true" (ignoring case)
        // counts as disabled.
        boolean otpEnabled = Boolean.parseBoolean(configStore.getStringOrDefault("com.qualevik.sdk.otpEnabled", "false"));

        if (!otpEnabled) {
            return null;
        }

        Bundle bundle = new Bundle();
        try {
            bundle.putString("com.qualevik.sdk.otpEncryptionKey", encodedPublicKey());
        } catch (Exception e) {
            // Key failures are wrapped unchecked, so the operation fails instead of silently
            // leaving out the key.
            throw new RuntimeException("Failed to generate confirmation OTP encryption key", e);
        }

        return bundle;
    }

}
