/*
 * Manages one asymmetric signing key pair stored under an alias in a key store built by
 * SecureStorageFactory, and also reports on every Android Keystore entry. The constructor turns
 * the flag bits into key properties and builds the key store. Unless FLAG_SKIP_SETUP is set, it
 * then runs validateKeys, which can delete broken entries, and creates the key if the alias has
 * none. Callers then pass data through setData and call signWithCallback, which checks the data
 * and both halves of the key before signing and reports either the signed bytes or a numeric
 * status. Static helpers build a set-up-skipping instance to check for or remove keys, and the
 * remaining methods expose key details, device integrity checks and storage encryption.
 */
package com.qualevik.sdk.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.biometric.base.BiometricAuthenticator;
import com.qualevik.sdk.biometric.base.BiometricAuthenticatorFactory;
import com.qualevik.sdk.device.DeviceRegistry;
import com.qualevik.sdk.integrity.IntegrityChecker;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * Each instance serves the single alias given to its constructor, and the data to sign is held
 * between setData and signWithCallback, so one instance should not be shared across concurrent
 * signing requests.
 */
public class KeyPairManager implements StatusCodes {

    public static final int FLAG_1 = 1;

    /**
     * Each FLAG_ constant is a distinct bit, so flags combine with OR; for example
     * FLAG_AUTH_REQUIRED | FLAG_EC_KEY | FLAG_BIOMETRIC_INVALIDATE is 4 + 16 + 64 = 84.
     * FLAG_SKIP_SETUP makes the constructor skip validation and key creation entirely.
     */
    public static final int FLAG_SKIP_SETUP = 2;
    public static final int FLAG_AUTH_REQUIRED = 4;
    public static final int FLAG_USE_CRYPTO_OBJECT = 8;
    /**
     * When set, the key property algorithm becomes "EC"; otherwise it is "RSA".
     */
    public static final int FLAG_EC_KEY	=	(1 << 4);
    public static final int FLAG_32	=	(1 << 5);
    public static final int FLAG_BIOMETRIC_INVALIDATE =	(1 << 6);
    public static final int FLAG_128 =  (1 << 7);
    public static final int FLAG_256 =  (1 << 8);

    /**
     * With no bits set the constructor asks for an RSA key without authentication and runs full
     * setup.
     */
    public static final int FLAG_NONE = 0;

	private static final String ALGORITHM_RSA = "RSA";
	private static final String ALGORITHM_EC = "EC";

	/**
	 * Used by signWithCallback on API 23 and later; when it is null, signing falls back to the key
	 * store's own sign method for the alias.
	 */
	protected Signature signature;
	protected KeyStoreManager keyProvider;

	Context context;
    private byte[] data;
    private int flags;
    private String alias;

    /**
     * Read through wasKeyCreated so callers can tell a fresh key from an existing one.
     */
    private boolean keyCreated = false;

    /**
     * Passes no password to getKey and returns null when the entry is not a private key, for
     * example a certificate-only entry.
     */
    @RequiresApi(23)
	private KeyInfo getKeyInfo(KeyStore keyStore, String alias)throws KeyStoreException, NoSuchAlgorithmException,  NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
    	KeyInfo keyInfo = null;
		Key key = keyStore.getKey(alias, null);

		if (key instanceof PrivateKey) {
			keyInfo = getKeyInfo((PrivateKey) key);
		}

		return keyInfo;
	}

	/**
	 * The KeyFactory must come from the AndroidKeyStore provider, because only that provider can
	 * turn a keystore-backed private key into a KeyInfo spec.
	 */
	@RequiresApi(23)
	private KeyInfo getKeyInfo(PrivateKey key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
		return factory.getKeySpec(key, KeyInfo.class);
	}

    /**
     * Uses the set-up-skipping constructor with an empty key store name, so no validation or key
     * creation happens before the prefix-based deletion.
     */
    public static void removeKeys(Context context, String prefix) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        KeyPairManager keyPairManager = new KeyPairManager(context, "");
        keyPairManager.removeKeysByPrefix(prefix);
    }

    /**
     * Passes a null alias with FLAG_SKIP_SETUP, so the resulting instance can only do work that
     * takes an alias or prefix as an argument.
     */
    KeyPairManager(Context context, String keystoreName) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        this(context, null, keystoreName, FLAG_SKIP_SETUP);
    }

	public KeyPairManager(Context context, String alias, String keyStore) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
		this(context, alias, keyStore, FLAG_NONE);
	}

	public KeyPairManager(Context context, String alias, String keyStore, int flags) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        this(context, alias, keyStore, flags, null);
    }

    /**
     * Example: flags 84 give algorithm "EC", authentication required true, biometric enrollment
     * invalidation true and crypto object false; then, because bit 2 is clear, setup runs.
     */
    public KeyPairManager(Context context, String alias, String keyStore, int flags, Bundle properties) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {

        this.context = context;
        this.alias = alias;
        this.flags = flags;

        String algorithm = (flags & FLAG_EC_KEY) != 0 ? ALGORITHM_EC : ALGORITHM_RSA;
        boolean authenticationRequired = (flags & FLAG_AUTH_REQUIRED) != 0;
        boolean biometricInvalidate = (flags & FLAG_BIOMETRIC_INVALIDATE) != 0;
        boolean useCryptoObject = (flags & FLAG_USE_CRYPTO_OBJECT) != 0;

        Bundle props = new Bundle();
        props.putBoolean("key.property.authentication.required", authenticationRequired);
        props.putBoolean("key.property.biometric.enroll.invalidate", biometricInvalidate);
        props.putBoolean("key.property.use.crypto.object", useCryptoObject);
        props.putString("key.property.algorithm", algorithm);

        // putAll runs after the defaults, so any caller property with the same key replaces the
        // value derived from the flags.
        if (properties != null)
            props.putAll(properties);

        keyProvider = SecureStorageFactory.createKeyStore(context, keyStore, props);

        if ((flags & FLAG_SKIP_SETUP) == 0) {

            // Validation runs before the existence check, so if it deletes this alias's entry
            // because it failed more than one check, the key is recreated just below.
            validateKeys();
            // True only when this constructor found no key under the alias and created one. It
            // stays false when FLAG_SKIP_SETUP is set.
            // isKeyValid is the key store's existence check; its removeKey deletes the key, which
            // removed every key this constructor checked.
            keyCreated = !keyProvider.isKeyValid(alias);

            if (keyCreated) {
                // All three conditions must hold: the manufacturer string contains "huawei"
                // regardless of case, and both the authentication and biometric invalidation flags
                // are set. Any other device or flag mix creates the key directly.
                if (Build.MANUFACTURER.toLowerCase().contains("huawei") && authenticationRequired && biometricInvalidate) {
                    recreateKeyForHuawei(alias, props);
                } else {
                    keyProvider.createKeyPair(alias, props);
                }
            }
        }
	}

    /**
     * Creates a key under a random UUID alias, prepares the biometric authenticator with it,
     * deletes it, and only then creates the real key under the caller's alias with the same
     * properties.
     */
    private void recreateKeyForHuawei(String alias, Bundle properties) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        Log.i("DAON", "HUAWEI Patch.");
        String patchAlias = UUID.randomUUID().toString();
        keyProvider.createKeyPair(patchAlias, properties);
        try {
            Signature patchSignature = null;
            // The throwaway key's signature is fetched only on API 23 and later with
            // FLAG_USE_CRYPTO_OBJECT set; otherwise prepare receives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getFlags() & FLAG_USE_CRYPTO_OBJECT) != 0) {
                patchSignature = keyProvider.getSigningSignature(patchAlias);
            }
            BiometricAuthenticator authenticator = BiometricAuthenticatorFactory.getAuthenticator(context, getFlags());
            if (authenticator != null) {
                authenticator.prepare(patchSignature);
            }
        } catch (Exception e) {
            // Failures while preparing are only logged, so the throwaway key is still removed and
            // the real key is still created.
            DeviceRegistry.logDebug("Patch Exception: " + e.getMessage());

        }
        // Removes the throwaway key.
        keyProvider.removeKey(patchAlias);
        keyProvider.createKeyPair(alias, properties);
    }

    /**
     * Returns false when the keyguard service is unavailable as well as when no secure lock is
     * set.
     */
    public static boolean isKeyguardSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            return true;
        }
        return false;
    }

    /**
     * The temporary instance skips setup, so checking for a key never validates, deletes or
     * creates any key.
     */
    public static boolean checkKeyExists(Context context, String alias, String keystoreName) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        KeyPairManager keyPairManager = new KeyPairManager(context, keystoreName);
        return keyPairManager.keyExists(alias);
    }

    /**
     * Verifies the given signature against the bytes currently held in the data field, using the
     * key under this instance's alias.
     */
    private boolean verifySignature(byte[] signedData)  throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,CertificateException {
        return keyProvider.verifySignature(alias, data, signedData);
    }

    /**
     * Any exception from the key store counts as no public key, so signWithCallback reports 1005
     * rather than throwing.
     */
    private boolean hasPublicKey() {
        try {
            return keyProvider.getPublicKey(alias) != null;
        } catch (Exception e) {
            DeviceRegistry.logDebug("PublicKey Exception: " + e.getMessage());
        }
        return false;
	}

    /**
     * Uses the same isKeyValid check as hasKeys, and an exception counts as no private key, which
     * leads to status 1003.
     */
    private boolean hasPrivateKey() {
        try {
            return keyProvider.isKeyValid(alias);
        } catch (Exception e) {
            DeviceRegistry.logDebug("PrivateKey Exception: " + e.getMessage());
        }
        return false;
    }

	/**
	 * Runs only on API 24 and later because KeyInfo.isInvalidatedByBiometricEnrollment needs that
	 * level. Each alias has its own try, so one unreadable entry does not stop the rest from being
	 * logged.
	 */
	private void logKeyValidation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    try {
                        KeyInfo keyInfo = getKeyInfo(keyStore, alias);
                        if (keyInfo != null) {
                            if (keyInfo.isUserAuthenticationRequired()) {
                                DeviceRegistry.logDebug("Key pair: " + alias + ": User authentication required");
                            }
                            if (keyInfo.isInvalidatedByBiometricEnrollment()) {
                                DeviceRegistry.logDebug("Key pair: " + alias + ": Biometrics");
                            }
                            if (keyInfo.isInsideSecureHardware()) {
                                DeviceRegistry.logDebug("Key pair: " + alias + ": Hardware");
                            } else {
                                DeviceRegistry.logDebug("Key pair: " + alias + ": Software");
                            }
                        }
                    } catch (Exception e) {
                        DeviceRegistry.logDebug("Key pair: " + alias + ": Exception: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                DeviceRegistry.logDebug("Key pair validation failed: " + e.getMessage());
            }
        }
    }

    public Context getContext() {
        return context;
    }

    protected String getResourceString(int id) {
        return context.getResources().getString(id);
    }

    /**
     * Works for any alias, not only this instance's, returning the key store's JSON description of
     * the key.
     */
    public String getKeyString(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        return keyProvider.getKeyInfoJson(alias);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty or null data gives 1004, a
     * missing public key gives 1005, and a missing private key gives 1003. Only then is signing
     * attempted. On failure only onStatus is called; if signing returns null without throwing,
     * neither callback fires.
     */
    public void signWithCallback(AuthCallback callback) {

        if (data == null || data.length == 0) {
            callback.onStatus(1004);
            return;
        }

        if (!hasPublicKey()) {
            callback.onStatus(1005);
            return;
        }

        if (!hasPrivateKey()) {
            callback.onStatus(1003);
            return;
        }

        byte[] signedData = null;
        // On API 23 and later, signing goes through the signature field so that an authenticated
        // Signature can be used when one is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                signedData = signData(signature, data);
            } catch (Exception e) {
                // An invalidated key maps to 1007, a key that needs fresh user authentication maps
                // to 1008, and other errors map to 1006 unless their message matches the check
                // below.
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    callback.onStatus(1007);
                } else if (e instanceof UserNotAuthenticatedException) {
                    callback.onStatus(1008);
                } else {
                    String message = e.getMessage();
                    // A generic exception whose message contains "user not authenticated" is
                    // reported as 1007, the same status as a permanently invalidated key.
                    if (message != null && message.contains("user not authenticated")) {
                        callback.onStatus(1007);
                    } else {
                        callback.onStatus(1006);
                    }
                }
            }
        } else {
            // Below API 23 the key store signs by alias, and any failure becomes 1006.
            try {
                signedData = keyProvider.sign(alias, data);
            } catch (Exception e) {
                callback.onStatus(1006);
            }
        }

        if (signedData != null) {
            callback.onData(signedData);
        }
    }

	public void setData(byte [] data) {
        this.data = data;
    }

    public boolean hasKeys() {
        try {
            return keyProvider.isKeyValid(alias);
        } catch (Exception e) {
            DeviceRegistry.logDebug("HasKeys Exception: " + e.getMessage());
            return false;
        }
    }

	/**
	 * When a Signature is given, the key argument is ignored and the Signature must already be
	 * initialised for signing; otherwise update throws SignatureException.
	 */
	public byte[] signData(Signature signature, String key, byte [] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException,CertificateException {
        byte[] signedData;
        if (signature == null) {
            signedData = keyProvider.sign(key, data);
        } else {
            signature.update(data);
            signedData = signature.sign();
        }
        return signedData;
	}

    /**
     * Same as the three-argument form but falls back to this instance's alias when the Signature
     * is null.
     */
    public byte[] signData(Signature signature, byte [] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException,CertificateException {
        byte[] signedData;
        if (signature == null) {
            signedData = keyProvider.sign(alias, data);
        } else {
            signature.update(data);
            signedData = signature.sign();
        }
        return signedData;
    }

    public boolean keyExists(String alias) throws IOException, CertificateException {
        return keyProvider.isKeyValid(alias);
    }

    /**
     * Creates a new secure storage object for each call, so encryption does not depend on this
     * instance's alias, flags or key store.
     */
    public byte[] encrypt(byte[] data) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        return SecureStorageFactory.createSecureStorage(context).encryptData(data);
    }

    public byte[] decrypt(byte[] data) throws SecurityFactoryException {
        return SecureStorageFactory.createSecureStorage(context).decryptData(data);
    }

    /**
     * Returns the key store's getKeyAlias result, which need not match this instance's alias
     * field.
     */
    public String getProviderName() {
        return keyProvider.getKeyAlias();
    }

    /**
     * A null or empty prefix does nothing, so an empty string never matches and deletes every
     * entry. Failures are logged per alias and never thrown.
     */
    public void removeKeysByPrefix(String prefix) {

        if (prefix != null && prefix.length() > 0) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    try {
                        // startsWith is case-sensitive, so the prefix "App" does not match an
                        // alias beginning "app".
                        if (alias.startsWith(prefix)) {
                            DeviceRegistry.logDebug("Key: " + alias + ": Removing...");
                            keyStore.deleteEntry(alias);
                            // After deletion the key store's isKeyValid check confirms removal; a
                            // true result is logged as a failed removal.
                            if (keyProvider.isKeyValid(alias)) {
                                DeviceRegistry.logDebug("Key: " + alias + ": Remove failed");
                            } else {
                                DeviceRegistry.logDebug("Key: " + alias + ": Removed");
                            }
                        }
                    } catch (Exception e) {
                        DeviceRegistry.logDebug("Key: " + alias + ": Exception: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                DeviceRegistry.logDebug("Key remove failed: " + e.getMessage());
            }
        }
    }

    public String getPublicKeyString() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        return getKeyString(alias);
    }

    /**
     * Returns null rather than throwing when the key store has no public key for the alias.
     */
    public byte[] getPublicKeyEncoded() throws IOException, CertificateException {
        PublicKey publicKey = keyProvider.getPublicKey(alias);
        return publicKey != null ? publicKey.getEncoded() : null;
    }

    public boolean wasKeyCreated() {
        return keyCreated;
    }

	public String getType() {
		return "OS";
	}

	public boolean isSupported() {
		return true;
	}

	/**
	 * Reports the device as compromised if it is rooted, the app carries a debug signature, or a
	 * debugger is attached at the time of the call.
	 */
	public boolean isCompromised() {

	    if (IntegrityChecker.isDeviceRooted()) {
	        return true;
        }

        if (IntegrityChecker.hasDebugSignature(getContext()) || Debug.isDebuggerConnected()) {
            return true;
        }

		return false;
	}

    public boolean isEmulator() {
        return IntegrityChecker.isEmulator();
    }

    /**
     * Returns true when no signing Signature comes back or when the key fails with one of the
     * three listed exceptions; IOException and CertificateException from the key store propagate
     * to the caller.
     */
    public boolean isKeyInvalidated() throws IOException, CertificateException {
        // A key the OS invalidated can no longer be initialised for signing.
        try {
            return keyProvider.getSigningSignature(alias) == null;
        } catch (InvalidKeyException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            return true;
        }
    }

    public String getAlias() {
        return  alias;
    }

    public Date getCreationDate() throws IOException, CertificateException {
        return keyProvider.getCreationDate(alias);
    }

    public byte[] getData() {
        return data;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Resets the biometric authenticator factory, logs key details, then checks every Android
     * Keystore entry, not only this alias. Each entry is scored on a missing certificate, a
     * failing existence check and an unreadable private key, and is then test-signed.
     */
    public void validateKeys() {

        BiometricAuthenticatorFactory.reset();
        logKeyValidation();

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            // Counts every enumerated entry, including ones that later fail or are deleted.
            int count =  0;
            while (aliases.hasMoreElements()) {
                count++;
                String alias = aliases.nextElement();
                // Declared outside the inner try, so failures counted before an exception still
                // decide deletion below.
                int failures = 0;
                try {
                    Certificate certificate = keyStore.getCertificate(alias);
                    if (certificate != null) {
                        PublicKey publicKey = certificate.getPublicKey();
                        if (publicKey != null) {
                            DeviceRegistry.logDebug("Key pair: " + alias + ": Has public key (" + publicKey.getAlgorithm() + ")");
                        }
                    } else {
                        failures++;
                        DeviceRegistry.logDebug("Key pair: " + alias + ": No public key certificate");
                    }

                    try {
                        boolean hasKey = keyProvider.isKeyValid(alias);
                        DeviceRegistry.logDebug("Key pair: " + alias + ": HasKey: " + (hasKey ? "Yes" : "No"));
                    } catch (Exception e) {
                        DeviceRegistry.logDebug("Key pair: " + alias + ": HasKey: Failed");
                        // Sets the score straight to 2, so a failing existence check alone is
                        // enough to delete the entry.
                        failures = 2;
                    }

                    PrivateKey privateKey;
                    try {
                        Key key = keyStore.getKey(alias, null);
                        if (key instanceof PrivateKey) {
                            privateKey = (PrivateKey) key;
                        } else {
                            privateKey = null;
                        }
                    } catch (Exception e) {
                        privateKey = null;
                        DeviceRegistry.logDebug("Key pair: " + alias + ": Exception: " + e.getMessage());
                        failures++;
                    }

                    if (privateKey != null) {
                        DeviceRegistry.logDebug("Key pair: " + alias + ": Has private key (" + privateKey.getAlgorithm() + ")");
                        // Chooses SHA256withECDSA for EC keys and SHA256withRSA for every other
                        // algorithm.
                        Signature signature = Signature.getInstance(privateKey.getAlgorithm().equals(ALGORITHM_EC) ? "SHA256withECDSA": "SHA256withRSA");
                        SecureRandom secureRandom = new SecureRandom();
                        signature.initSign(privateKey, secureRandom);
                        // Signs a fixed test string; keys that need user authentication throw
                        // here, and that error is logged but not added to the failure score.
                        signature.update("TEST".getBytes());
                        byte[] signed = signature.sign();
                        if (signed != null) {
                            DeviceRegistry.logDebug("Key pair: " + alias + ": Sign OK");
                        } else {
                            DeviceRegistry.logDebug("Key pair: " + alias + ": Sign failed");
                        }
                    }
                } catch (InvalidKeyException e) {
                    DeviceRegistry.logDebug("Key pair: " + alias + ": Exception: " + e.getMessage());
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message != null && message.contains("Key user not authenticated")) {
                        DeviceRegistry.logDebug("Key pair: " + alias + ": Sign: This key requires authentication.");
                    } else {
                        DeviceRegistry.logDebug("Key pair: " + alias + ": Exception: " + e.getMessage());
                    }
                }

                // Example: a missing certificate (1) plus a getKey exception (2) deletes the
                // entry, while a missing certificate alone (1) keeps it.
                if (failures > 1) {

                    // More than one failed check means the key pair is not usable, so it is removed.
                    Log.i("DAON", "Key pair: " + alias + ": Attempt to remove key...");
                    keyStore.deleteEntry(alias);
                }
            }

            DeviceRegistry.logDebug("Key count: " + count);

        } catch (Exception e) {
            DeviceRegistry.logDebug("Key pair validation failed: " + e.getMessage());
        }
    }
}
