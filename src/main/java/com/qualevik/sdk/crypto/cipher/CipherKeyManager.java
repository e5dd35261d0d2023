/*
 * Supplies the AES key that the ciphers use. On Marshmallow or higher, getOrCreateCipherKey first
 * looks in the Android KeyStore under KEY_ALIAS. Otherwise, or if nothing is there, it reads a BKS
 * file, s1.dat, whose store and entry passwords are kept encoded in s2.dat and s3.dat. If neither
 * store holds a key, it generates one in the store that fits the OS version. Every public method
 * catches its own exceptions, logs them and returns null or nothing. Separate legacy methods read
 * and delete a key kept under "daon.cipher.2" in the Android KeyStore or in the default shared
 * preferences.
 */
package com.qualevik.sdk.crypto.cipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.qualevik.sdk.crypto.encoding.VersionedXorCodec;
import com.qualevik.sdk.crypto.keystore2.AndroidVersions;
import com.qualevik.sdk.crypto.keystore2.BinaryTextCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * CipherKeyManager manages the AES key used by the ciphers. The key is kept in the Android KeyStore where
 * available and otherwise in a BKS file protected by randomly generated passwords.
 */
public class CipherKeyManager implements CipherKeyProvider {

    /**
     * Alias of the current key in both the Android KeyStore and the BKS file; changing it leaves
     * keys already stored unreachable by loadCipherKey.
     */
    private static final String KEY_ALIAS = "ca436a30-4b8c-4f95-9d70-df9fbec161bb";

    /**
     * Opens the BKS store in the app files directory with the given store password. If the file is
     * absent, it creates an empty store and writes it out straight away. Callers that add entries
     * must store the file again themselves, as getOrCreateCipherKey does.
     */
    private KeyStore loadKeyStore(Context context, String fileName, char[] pw) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore result;
        File file = getFile(context, fileName);
        result = KeyStore.getInstance("BKS");
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            try {
                result.load(fis, pw);
            } finally {
                fis.close();
            }
        } else {
            // Loading with null input is what initialises an empty store; store() cannot be called
            // on a KeyStore that has not been loaded.
            result.load(null, null);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                result.store(fos, pw);
            } finally {
                fos.close();
            }
        }
        return result;
    }

    private SecretKey loadAndroidKeyStoreKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Uses the legacy alias rather than KEY_ALIAS, and returns null when there is no such
        // entry.
        return (SecretKey) ks.getKey("daon.cipher.2", null);
    }

    private void writeFile(Context context, String fileName, byte[] data) throws IOException {
        File file = getFile(context, fileName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    private byte[] readFile(Context context, String fileName) throws IOException {
        byte[] result = null;
        File file = getFile(context, fileName);
        // A missing file gives null, which loadCipherKey treats as "no key stored yet".
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            result = new byte[fis.available()];
            try {
                fis.read(result);
            } finally {
                baos.close();
                fis.close();
            }
        }
        return result;
    }

    private File getFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * Ten random bytes, turned into text by BinaryTextCodec, used as a BKS store or entry
     * password.
     */
    private String generateRandomKeyString() {
        SecureRandom r = new SecureRandom();
        byte[] newKey = new byte[10];
        r.nextBytes(newKey);
        return BinaryTextCodec.encode(newKey);
    }

    private SecretKey loadLegacyPreferenceKey(Context context) {
        SecretKey result = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = pref.getString("daon.cipher.2", null);
        // The legacy key is held as encoded text in the default preferences; the decoded bytes are
        // wrapped as an AES key as they are.
        if (key != null) {
            byte[] keyBytes = BinaryTextCodec.decode(key);
            result = new SecretKeySpec(keyBytes, "AES");
        }
        return result;
    }

    /* This only loads the key, it does not make one if one does not exist */
    private SecretKey loadCipherKey(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        SecretKey key = null;
        // The Android KeyStore is checked first. On a miss, the code falls through to the BKS
        // file, so a key kept in s1.dat is still found on newer OS versions.
        if (AndroidVersions.isMarshmallowOrHigher()) {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            key = (SecretKey) ks.getKey(KEY_ALIAS, null);
            if (key != null) {
                return key;
            }
        }
        // Fall back to the BKS file, whose passwords are stored encoded in s2.dat and s3.dat
        String storePassword = null;
        byte[] storePasswordBytes = readFile(context, "s2.dat");
        // A key is loaded only when both s2.dat and s3.dat exist. Otherwise null comes back and
        // getOrCreateCipherKey generates a new key.
        if (storePasswordBytes != null) {
            VersionedXorCodec keyCodec = new VersionedXorCodec();
            keyCodec.initRandom();
            storePassword = keyCodec.decode(storePasswordBytes);
            byte[] entryPasswordBytes = readFile(context, "s3.dat");
            if (entryPasswordBytes != null) {
                String entryPassword = keyCodec.decode(entryPasswordBytes);
                KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(entryPassword.toCharArray());
                // If s1.dat is missing, loadKeyStore creates it empty. getEntry then returns null,
                // so key stays null.
                KeyStore bks = loadKeyStore(context, "s1.dat", storePassword.toCharArray());
                KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) bks.getEntry(KEY_ALIAS, pp);
                if (ske != null) {
                    key = ske.getSecretKey();
                }
            }
        }
        return key;
    }

    /**
     * Returns the stored key if there is one, otherwise creates and stores a new one. Any
     * exception is logged with the message for the step reached, and null is returned, so callers
     * must handle a null key.
     */
    public SecretKey getOrCreateCipherKey(Context context) {
        String message = "Failed to get cipher key.";
        SecretKey result;
        try {
            result = loadCipherKey(context);
            if (result != null) {
                return result;
            }

            // Create a new key
            boolean createAndroidKey = false;
            if (AndroidVersions.isMarshmallowOrHigher()) {
                createAndroidKey = true;
            }
            // From here on, a failure is reported as a generation failure rather than a load
            // failure.
            message = "Failed to generate cipher key.";

            // Android KeyStore implementation
            if (createAndroidKey) {
                // The key is generated inside the Android KeyStore under KEY_ALIAS, for CBC with
                // PKCS7 padding and without user authentication. loadCipherKey later finds it by
                // that alias.
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // The key is kept in the Android KeyStore under KEY_ALIAS
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                result = keyGenerator.generateKey();
            } else {
                // Older devices: keep the key in a BKS file protected by
                // random passwords, which are stored encoded in s2.dat and s3.dat
                VersionedXorCodec keyCodec = new VersionedXorCodec();
                keyCodec.initRandom();
                // Each creation makes two fresh passwords and overwrites s2.dat and s3.dat with
                // their encoded form.
                String newStorePassword = generateRandomKeyString();
                String newEntryPassword = generateRandomKeyString();
                writeFile(context, "s2.dat", keyCodec.encode(newStorePassword));
                writeFile(context, "s3.dat", keyCodec.encode(newEntryPassword));

                // Generate the AES key and store it in the BKS file
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                // On older devices a 256-bit AES key is generated in software and then kept in the
                // BKS file.
                keyGenerator.init(256);
                result = keyGenerator.generateKey();
                char[] newStorePasswordChars = newStorePassword.toCharArray();
                // The store is opened with the new store password. The entry is added with the
                // separate entry password, and the whole store is written back to s1.dat so the
                // key persists.
                KeyStore bks = loadKeyStore(context, "s1.dat", newStorePasswordChars);
                bks.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(result), new KeyStore.PasswordProtection(newEntryPassword.toCharArray()));
                FileOutputStream fos = new FileOutputStream(getFile(context, "s1.dat"));
                try {
                    bks.store(fos, newStorePasswordChars);
                } finally {
                    fos.close();
                }
            }

        } catch (Exception e) {
            result = null;
            Log.e("DAON", message, e);
        }
        return result;
    }

    // Loads the key kept under the legacy daon.cipher.2 alias or preference
    public SecretKey getLegacyKey(Context context) {
        // Looks for the legacy key in the Android KeyStore on Marshmallow or higher, and only on a
        // miss in the preferences. Any error gives null.
        SecretKey result;
        try {
            result = null;
            if (AndroidVersions.isMarshmallowOrHigher()) {
                result = loadAndroidKeyStoreKey();
                if (result != null) {
                    return result;
                }
            }
            result = loadLegacyPreferenceKey(context);
        } catch (Exception e) {
            result = null;
            Log.e("DAON", "Failed to get legacy key.", e);
        }
        return result;
    }

    /**
     * Deletes the legacy key from one place only. If the Android KeyStore holds the alias, it
     * returns after deleting it and leaves the preferences untouched; otherwise it removes the
     * preference entry. commit() writes synchronously. Errors are logged, not thrown.
     */
    public void removeLegacyKey(Context context) {
        try {
            if (AndroidVersions.isMarshmallowOrHigher()) {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                if (ks.containsAlias("daon.cipher.2")) {
                    ks.deleteEntry("daon.cipher.2");
                    return;
                }
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String key = pref.getString("daon.cipher.2", null);
            if (key != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("daon.cipher.2");
                editor.commit();
            }
        } catch (Exception e) {
            Log.e("DAON", "Failed to remove legacy key.", e);
        }
    }
}
