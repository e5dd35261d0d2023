/*
 * Records the device's fingerprint enrolment by one of two routes, picked in process() from the OS
 * level. Below Android M, on a device whose lowercased manufacturer matches vendor, it reads the
 * Spass unique IDs of the registered fingerprints. It encrypts each ID through encryptWithDaon and
 * writes the ciphertexts to the private file UNIQUE_ID_FILE. From M on, once the fingerprint
 * permission is granted and fingerprints are enrolled, it instead generates an AES key in the
 * Android keystore under keyAlias. Failures are printed and swallowed, so callers get no signal of
 * success.
 */
package com.telletro.boc.authapp.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class UpdateFingerPrint {
    /**
     * Compared with the whole lowercased Build.MANUFACTURER through String.matches, so it acts as
     * an exact match: "Samsung" passes, but a longer value that only contains this text does not.
     */
    private final String vendor = "samsung";

    /**
     * Name of the app-private file that saveFingerprintIds overwrites with the encrypted IDs.
     */
    private static final String UNIQUE_ID_FILE = "UniqueID";
    private Context context;
    private final boolean requireAuth;
    private final String keyAlias;
    /**
     * keyStore and keyGenerator are set only from Android M on, and are left null when the
     * provider lookup fails; createFingerprintKey uses both.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private SecretKey secretKey;

    public UpdateFingerPrint(Context context, String keyAlias, boolean requireAuth) {
        this.context = context;
        this.keyAlias = keyAlias;
        this.requireAuth = requireAuth;
        // Keystore objects are requested only on versions where process() can reach
        // createFingerprintKey; below M both fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try
            {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            }
            catch (KeyStoreException e)
            {
                e.printStackTrace();
                keyStore = null;
            }
            try
            {
                keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
            }
            catch (NoSuchAlgorithmException | NoSuchProviderException e)
            {
                e.printStackTrace();
                keyGenerator = null;
            }
        }
    }

    private void createFingerprintKey() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An AndroidKeyStore instance must be loaded, here with no input stream, before
                // keys can be generated in it.
                keyStore.load(null);
                // AES key for encryption and decryption in CBC mode with PKCS7 padding, which the
                // keystore only lets be used after user authentication.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7);

                keyGenerator.init(builder.build());

                // The key material stays inside the Android keystore under keyAlias; secretKey
                // only holds a handle to it.
                secretKey = keyGenerator.generateKey();
            }

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the ciphertext of data under alias, or null when any step throws, so callers must
     * check for null. A fresh KeyStoreManager with empty options is made on each call, and
     * createSecretKey is called with empty params before encrypting.
     */
    private byte[] encryptWithDaon(String alias, byte[] data) {
        byte[] encrypted = null;

        try {
            KeyStoreManager store = SecureStorageFactory.createKeyStore(context, new Bundle());

            Bundle params = new Bundle();
            store.createSecretKey(alias, params);
            encrypted = store.encryptWithKey(alias, data);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private void saveFingerprintIds() {
        // MODE_PRIVATE replaces any earlier content, so the file holds only what this call writes;
        // try-with-resources closes the stream even if a write fails.
        try (FileOutputStream fileOutputStream = context.openFileOutput(UNIQUE_ID_FILE, Context.MODE_PRIVATE)) {

            SpassFingerprint spassFingerprint = new SpassFingerprint(context);
            // With no registered IDs the file is still created and left empty.
            if (spassFingerprint.getRegisteredFingerprintUniqueID() != null) {
                SparseArray registeredIds = spassFingerprint.getRegisteredFingerprintUniqueID();
                // registered fingerprint entries are read by position
                for (int i = 0; i < registeredIds.size(); i++) {
                    // Each entry's value is turned into its string form and then into bytes in the
                    // platform default charset before encryption, so two registered fingers give
                    // two encrypt calls.
                    byte[] cipherBytes = encryptWithDaon("pref_fio_key", spassFingerprint.getRegisteredFingerprintUniqueID().valueAt(i).toString().getBytes());

                    // A failed encryption is skipped without stopping the loop, and the
                    // ciphertexts are written back to back with nothing between them.
                    if (cipherBytes != null) {
                        fileOutputStream.write(cipherBytes);
                    }
                }
            }
        } catch (UnsupportedOperationException | IOException e) {
            e.printStackTrace();
        }

    }

    public void process() {
        // Lowercasing makes the manufacturer check case-insensitive. A device below M from another
        // manufacturer falls through both branches, and nothing is recorded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.MANUFACTURER.toLowerCase().matches(vendor)) {
            try {
                Spass mSpass = new Spass();

                mSpass.initialize(context);

                // Feature code 3 is passed as is to the Spass SDK; IDs are saved only when that
                // feature is on and at least one finger is registered.
                if (mSpass.isFeatureEnabled(3)) {

                    SpassFingerprint mSpassFingerprint = new SpassFingerprint(context);

                    if (mSpassFingerprint.hasRegisteredFinger()) {
                        saveFingerprintIds();
                    }
                }
            } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Without the USE_FINGERPRINT permission, without hardware or without an enrolled
                // fingerprint, no key is generated.
                int hasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                    if (fm != null) {
                        if (fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
                            createFingerprintKey();
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
}
