/*
 * Contract for a keystore provider. isAvailable tells whether the provider fits this device,
 * createCrypto builds its KeyStoreManager and createStorage builds its TeeKeyStore, both taking an
 * optional Bundle of extras.
 */
package com.qualevik.sdk.crypto.keystore2;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.TeeKeyStore;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;

import java.security.NoSuchAlgorithmException;

public interface KeystoreProvider {

    KeyStoreManager createCrypto(Context context, Bundle extras) throws CryptoImplementationNotAvailableException, NoSuchAlgorithmException;

    TeeKeyStore createStorage(Context context, Bundle extras) throws CryptoImplementationNotAvailableException;

    boolean isAvailable();


}
