package com.qualevik.sdk.crypto.keystore2;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Makes the providers the file key stores need available: "BKS" key stores and
 * AES/CBC/PKCS7Padding come from BouncyCastle ("BC"). Android ships one; elsewhere it is added.
 */
public class KeyStoreSetup {

    public static synchronized void prepare() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
