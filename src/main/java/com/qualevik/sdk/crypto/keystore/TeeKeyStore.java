/*
 * Implements KeyStoreManager on top of the trusted command interface exposed by ExtCrypto, so key
 * pairs are created, used for signing, looked up and deleted inside that external library.
 * Construction requires ExtCrypto to have started initialization and be ready, then reads logging,
 * algorithm and curve settings from the bundle. Creation, signing and public-key lookup turn the
 * tag into a ParamSpec through buildParamSpec; existence checks and deletion pass the bare tag.
 * Secret keys, verification, encryption, decryption, Signature objects and creation dates throw
 * UnsupportedOperationException.
 */
package com.qualevik.sdk.crypto.keystore;

import android.os.Bundle;

import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.qualevik.sdk.crypto.exception.TrustedOperationException;
import com.qualevik.sdk.crypto.trust.ExtCrypto;
import com.hypr.crypto.ParamSpec;
import com.hypr.crypto.ParamSpecEC;
import com.hypr.crypto.ParamSpecRSA;
import com.hypr.crypto.TrustedCommandException;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import javax.crypto.SecretKey;

public class TeeKeyStore implements KeyStoreManager {

    /**
     * Stays "EC" with curveId 1 when no bundle is given; applyAlgorithm changes the settings only
     * when a bundle is present.
     */
    private String algorithm = "EC";
    /**
     * Library curve identifier; resolveCurveId produces it only for "secp256r1".
     */
    private int curveId = 1;
    /**
     * Set in applyBundle; when true, logDebug writes to ExtCrypto.LOG_TAG.
     */
    private boolean debugLogging;

    /**
     * Fails with CryptoImplementationNotAvailableException when ExtCrypto has not started
     * initialization, or has started but is not ready; both checks run before any bundle setting
     * is applied.
     */
    public TeeKeyStore(Bundle params) throws CryptoImplementationNotAvailableException, NoSuchAlgorithmException {
        super();
        if (!ExtCrypto.getInstance().isInitStarted()) {
            throw new CryptoImplementationNotAvailableException("The external crypto Framework has not been initialized.");
        }
        if (!ExtCrypto.getInstance().isReady()) {
            throw new CryptoImplementationNotAvailableException("This device is not compatible with the external crypto Framework.");
        }
        applyBundle(params);
    }

    /**
     * For "EC" the curve is resolved before algorithm is assigned, so an unknown curve throws and
     * leaves both fields unchanged; for "RSA" the curve argument is ignored.
     */
    private void applyAlgorithm(final String algo, final String curve) throws NoSuchAlgorithmException {
        switch (algo) {
            case "EC":
                curveId = resolveCurveId(curve);
                break;
            case "RSA":
                break;
            default:
                throw new NoSuchAlgorithmException("Algorithm not supported: " + algo);
        }
        this.algorithm = algo;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            android.util.Log.d(ExtCrypto.LOG_TAG, message);
        }
    }

    private int resolveCurveId(final String curve) throws NoSuchAlgorithmException {
        switch (curve) {
            case "secp256r1":
                return 1;
            default:
                throw new NoSuchAlgorithmException("Unknown EC curve: " + curve);
        }
    }

    /**
     * RSA always requests a 2048-bit key, since no size is read from the bundle; EC uses the
     * resolved curveId.
     */
    private ParamSpec buildParamSpec(final String tag) {
        switch (algorithm) {
            case "RSA":
                return new ParamSpecRSA(tag, 2048);
            case "EC":
                return new ParamSpecEC(tag, curveId);
            default:
                // applyAlgorithm only assigns "EC" or "RSA", so this branch is reached only if
                // algorithm holds something else; sneakyThrow lets the checked
                // NoSuchAlgorithmException escape a method that declares none.
                throw sneakyThrow(new NoSuchAlgorithmException("Algorithm not supported: " + algorithm));
        }
    }

    @Override
    public String getKeyAlias() {
        return "TEE";
    }

    @Override
    public PublicKey getPublicKey(final String dataNamespace) {
        logDebug("getPublicKey: keyname: " + dataNamespace);
        PublicKey temp;
        try {
            // A TrustedCommandException from the library becomes null, so callers cannot tell a
            // missing key from a failed lookup.
            temp = ExtCrypto.getInstance().getTrustCommand().getPublicKey(buildParamSpec(dataNamespace));
        } catch (TrustedCommandException ex) {
            logDebug("Failed to get TEE public key: " + ex.getMessage());
            temp = null;
        }
        return temp;
    }

    protected void applyBundle(final Bundle params) throws NoSuchAlgorithmException {

        // The library-wide logging flag wins; the bundle's EXT_LOG_KEY entry can only switch
        // logging on, never off.
        debugLogging = ExtCrypto.getInstance().isLoggingEnabled();

        if (params != null) {
            if (!debugLogging) {
                debugLogging = params.getBoolean(ExtCrypto.EXT_LOG_KEY, false);
            }
            applyAlgorithm(params.getString("key.property.algorithm", "EC"),
                    params.getString("key.property.curve", "secp256r1"));
        }
    }

    @Override
    public void createSecretKey(final String tag, Bundle params) {
        throw new UnsupportedOperationException(
                "The external crypto library does not support the SecureKeyStore.createSecretKey operation");
    }

    @Override
    public boolean verifySignature(String tag, final byte[] data, final byte[] serverSignature) {
        throw new UnsupportedOperationException(
                "The external crypto library does not support the SecureKeyStore.verify operation");
    }

    @Override
    public byte[] sign(final String tag, final byte[] data) {
        logDebug("sign: keyname: " + tag);
        // No existence check is made here; a missing key is left to the library's sign call to
        // handle.
        return ExtCrypto.getInstance().getTrustCommand().sign(buildParamSpec(tag), data);
    }

    @Override
    public SecretKey getSecretKey(final String tag) {
        throw new UnsupportedOperationException(
                "The external crypto library does not support the SecureKeyStore.getSecretKey operation");
    }

    @Override
    public void createKeyPair(final String tag, Bundle params) {
        logDebug("createKeyPair: keyname: " + tag);
        // Generation is skipped when the library already reports the tag, so an existing key is
        // never replaced.
        if (isKeyValid(tag)) {
            // no need to create the keys again
            return;
        }
        logDebug("Keystore: Algorithm: " + algorithm);
        if (algorithm.equals("EC")) {
            logDebug("Curve: " + curveId);
        }
        ExtCrypto.getInstance().getTrustCommand().generateKeyPair(buildParamSpec(tag));
    }

    @Override
    public byte[] encryptWithKey(String tag, byte[] data) {
        throw new UnsupportedOperationException(
                "The external crypto library does not support the SecureKeyStore.encrypt operation");
    }

    @Override
    public Signature getSigningSignature(final String tag) {
        throw new UnsupportedOperationException(
                "The external crypto library does not support the SecureKeyStore.getSignature operation");
    }

    @Override
    public byte[] decryptWithKey(String tag, byte[] data) {
        throw new UnsupportedOperationException(
                "The external crypto library does not support SecureKeyStore.decrypt operation");
    }

    @Override
    public boolean removeKey(final String tag) {
        logDebug("removeKey: keyname: " + tag);
        // Deletion goes by tag alone, so it does not depend on the configured algorithm or curve.
        return ExtCrypto.getInstance().getTrustCommand().delete(tag);
    }

    @Override
    public boolean isKeyValid(final String tag) {
        logDebug("hasKey: keyname: " + tag);
        return ExtCrypto.getInstance().getTrustCommand().exists(tag);
    }

    @Override
    public boolean isTrustedOperationAllowed(final String tag) throws TrustedOperationException {
        logDebug("isStoredInHardware: keyname: " + tag);
        // Any key held by the library counts as trusted; a missing key throws
        // TrustedOperationException instead of returning false.
        if (!isKeyValid(tag)) {
            throw new TrustedOperationException("Key not found: " + tag);
        }
        return true;
    }

    @Override
    public Date getCreationDate(final String tag) {
        throw new UnsupportedOperationException(
                "The external crypto library does not support the SecureKeyStore.getDate operation");
    }

    @Override
    public String getKeyInfoJson(final String keyName) {
        // Not supported by TEE
        return null;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is thrown
        // unchanged; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)" so the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
