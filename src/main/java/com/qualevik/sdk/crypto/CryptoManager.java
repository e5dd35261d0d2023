/*
 * Holds the crypto SDK's state in one process-wide instance. initialize resets the flags, prepares
 * the key store, restores the algorithm and key-cached settings from a saved Bundle and, where
 * available, brings up an external TEE. finishInit then probes hardware key support, marks the SDK
 * initialized and re-encrypts stored files before it reports to the callback. CipherFactory and
 * SecureCipherFactory read isInitialized and getCipherAlgorithm from here, so they throw until
 * finishInit has set initialized. clearState deletes stored key files and preference entries
 * independently of that flow.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.qualevik.sdk.crypto.keystore2.AndroidVersions;
import com.qualevik.sdk.crypto.keystore2.KeyStoreSetup;
import com.qualevik.sdk.crypto.file.FileReencryptor;
import com.qualevik.sdk.crypto.trust.ExtCrypto;
import com.qualevik.sdk.crypto.trust.ExtCryptoAvailability;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

public class CryptoManager {

    /**
     * Public and non-final. initialize copies its current value into cipherAlgorithm, so changing
     * it before initialize changes the default that both factories see.
     */
    public static String ALGORITHM = "AES";
    private boolean initialized;
    private boolean keyInHardware;
    private boolean attestationSupported;
    private boolean teeBacked;
    /**
     * Defaults to true here and again in initialize; only a saved Bundle can turn it off.
     */
    private boolean keyCached = true;
    private String cipherAlgorithm = ALGORITHM;
    private static CryptoManager INSTANCE = new CryptoManager();
    private static String CIPHER_ALGORITHM_KEY = "cipherAlgorithm";
    private static String CIPHER_KEY_CACHED_KEY = "cipherKeyCached";


    private CryptoManager() {
    }

    public static CryptoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Final step of initialize, calling the callback exactly once. With a null error it probes
     * hardware key support, marks the manager initialized and re-encrypts stored files, and it
     * reports any throwable from these steps in place of null. With a non-null error it skips
     * them, so initialized stays false and the error is passed on.
     */
    private void finishInit(Context context, InitCallback callback, Throwable error) {
        if (error == null) {
            try {
                keyInHardware = checkHardwareKeySupport();

                // Set before re-encryption, so code that checks isInitialized during
                // reencryptFiles sees true. If reencryptFiles then throws, initialized stays true
                // while the callback receives the error.
                initialized = true;
                FileReencryptor.reencryptFiles(context);

            } catch (Throwable e) {
                callback.onResult(e);
                return;
            }
        }
        callback.onResult(error);
    }

    /**
     * A null Bundle keeps the defaults that initialize just set; missing keys fall back to
     * ALGORITHM and true.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            cipherAlgorithm = savedInstanceState.getString(CIPHER_ALGORITHM_KEY, ALGORITHM);
            keyCached = savedInstanceState.getBoolean(CIPHER_KEY_CACHED_KEY, true);
        }
    }


    /**
     * Generates a throwaway EC P-256 key in the AndroidKeyStore under a random UUID alias, reads
     * its KeyInfo to see whether it sits in secure hardware, then deletes the entry. Below
     * Marshmallow, or on any exception before the KeyInfo read, it returns false.
     */
    private boolean checkHardwareKeySupport() {

        boolean inHardware = false;

        if (AndroidVersions.isMarshmallowOrHigher()) {

            try {
                String alias = UUID.randomUUID().toString();

                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                KeyGenParameterSpec.Builder keyGenBuilder =
                        new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .setUserAuthenticationRequired(false);

                // On Nougat and later the first attempt requests attestation, and only success
                // with it sets attestationSupported.
                if (AndroidVersions.isNougatOrHigher()) {
                    //Attest
                    Log.d("DAON", "Android N and above: Try key attestation");
                    byte[] attestationChallenge = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
                    keyGenBuilder.setAttestationChallenge(attestationChallenge);
                }

                keyGen.initialize(keyGenBuilder.build());

                KeyPair keyPair = null;

                try {
                    keyPair = keyGen.generateKeyPair();

                    if (AndroidVersions.isNougatOrHigher()) {
                        Log.d("DAON", "Android N and above: Key with attestation generated successfully. Attestation supported.");
                        attestationSupported = true;
                    }

                } catch (Exception e) {
                    Log.e("DAON", "Generate key exception", e);

                    // Only Nougat and later retry, with the challenge cleared and a fresh
                    // generator. A second failure is rethrown to the outer catch, so the method
                    // returns false and attestationSupported stays false.
                    if (AndroidVersions.isNougatOrHigher()) {
                        // Retry the key generation without attestation
                        Log.d("DAON", "Android N and above: Generate key with key attestation failed. Try without key attestation");

                        keyGenBuilder.setAttestationChallenge(null);

                        try {
                            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                            keyGenerator.initialize(keyGenBuilder.build());

                            keyPair = keyGenerator.generateKeyPair();

                        } catch (Exception e1) {
                            Log.e("DAON", "Generate key without attestation exception", e1);

                            throw e1;
                        }

                        Log.d("DAON", "Android N and above: Key without attestation generated successfully. Attestation not supported.");

                    } else {
                        Log.e("DAON", "Throw exception");
                        throw e;
                    }
                }

                //*****
                //See if asymmetric crypto key is stored in Hardware
                //*****

                KeyFactory factory = KeyFactory.getInstance("EC", "AndroidKeyStore");

                KeyInfo keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);

                inHardware = keyInfo.isInsideSecureHardware();

                Log.d("DAON", "Asym key in hardware: " + inHardware);

                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // Removes the probe key so repeated calls leave no aliases behind. If this step
                // throws, the inHardware value already read is still returned.
                keyStore.deleteEntry(alias);

            } catch (Exception e) {
                Log.e("DAON", "Failed to check for hardware OS key support.", e);
            }
        }

        return inHardware;
    }

    /**
     * Deletes from the app's private file directory every file ending in .public or .private, plus
     * three fixed data files, then removes two preference keys. commit writes synchronously, so
     * the keys are gone when this returns. The in-memory flags are left alone.
     */
    public void clearState(Context context) {

        String[] fs = context.fileList();

        for (String filename : fs) {

            if (filename.endsWith(".public") || filename.endsWith(".private"))
                context.deleteFile(filename);

            if (filename.equals("s1.dat")
                    || filename.equals("s2.dat")
                    || filename.equals("s3.dat"))
                context.deleteFile(filename);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("daon.cipher.2");
        editor.remove("revocation.check.time");

        editor.commit();
    }

    /**
     * Resets every flag first so a repeated call starts clean, then prepares the key store and
     * applies any saved Bundle before choosing a path. The TEE path finishes whenever ExtCrypto
     * calls back, while the other path finishes before initialize returns. Use the factories only
     * after callback.onResult.
     */
    public void initialize(final Context context, final Bundle savedInstanceState, final InitCallback callback) {

        initialized = false;
        keyInHardware = false;
        attestationSupported = false;
        teeBacked = false;
        keyCached = true;
        cipherAlgorithm = ALGORITHM;

        KeyStoreSetup.prepare();

        restoreState(savedInstanceState);

        boolean extTee = ExtCryptoAvailability.isExtCryptoAvailable();

        Log.d("DAON", "Ext TEE? " + extTee);

        // The external TEE is used only on Marshmallow and later; otherwise finishInit runs at
        // once with no error and teeBacked stays false.
        if (extTee && AndroidVersions.isMarshmallowOrHigher()) {
            ExtCrypto.getInstance().initialize(context, savedInstanceState, new InitCallback() {
                @Override
                public void onResult(Throwable error) {
                    if (error != null) {
                        Log.e("DAON", "TEE crypto framework failed to initialize.", error);
                    }
                    // teeBacked follows ExtCrypto's readiness even when an error was reported;
                    // that error still reaches finishInit and keeps initialized false.
                    teeBacked = ExtCrypto.getInstance().isReady();
                    finishInit(context, callback, error);
                }
            });
        } else {
            finishInit(context, callback, null);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isKeyInHardware() {
        return keyInHardware;
    }

    public boolean isTeeBacked() {
        return teeBacked;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public boolean isAttestationSupported() {
        return attestationSupported;
    }

    public boolean isKeyCached() {
        return keyCached;
    }

    public interface InitCallback {
        void onResult(Throwable error);
    }

}
