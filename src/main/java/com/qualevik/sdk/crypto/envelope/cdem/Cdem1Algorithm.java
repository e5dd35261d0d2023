package com.qualevik.sdk.crypto.envelope.cdem;

import androidx.annotation.NonNull;

import com.qualevik.sdk.crypto.envelope.CryptoConstants;
import com.qualevik.sdk.crypto.envelope.EncodedMessage;
import com.qualevik.sdk.crypto.envelope.EncryptedPayload;
import com.qualevik.sdk.crypto.envelope.EncryptionAlgorithm;
import com.qualevik.sdk.crypto.envelope.Parameters;
import com.qualevik.sdk.crypto.envelope.Payload;
import com.qualevik.sdk.crypto.envelope.PublicKeyParameters;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * CDEM-1(CDEM1)
 * This envelope message algorithm uses an RSA key to wrap an AES-256 key, which is
 * used to encrypt the actual message body (CBC mode, PKCS7 padding).
 *
 */
public class Cdem1Algorithm implements EncryptionAlgorithm {

    private SecretKey sessionKey;
    private byte[] wrappedKey;
    private SecureRandom random;
    private PublicKeyParameters params;

    protected class EncryptionResult {
        public byte[] ciphertext;
        public byte[] iv;
    }

    /**
     * Encrypt the clear text with the AES session key using CBC mode.
     *
     * @param clearText Value to be encrypted.
     * @param iv An Initialization Vector for AES/CBC.  If null a random IV will be created.
     * @return The encrypted value and the IV that was used.
     */
    protected EncryptionResult encryptAes(byte[] clearText, byte[] iv) {

        Cipher dataEncryptionKey;
        byte[] ciphertext;
        try {
            dataEncryptionKey = Cipher.getInstance("AES/CBC/PKCS7Padding");
            if (iv == null) {
                // no IV so supply one
                dataEncryptionKey.init(Cipher.ENCRYPT_MODE, getSessionKey(), getRandom());
            } else {
                // an IV is supplied so use it
                dataEncryptionKey.init(Cipher.ENCRYPT_MODE, getSessionKey(), new IvParameterSpec(iv));
            }

            ciphertext = dataEncryptionKey.doFinal(clearText);

        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt data", e);
        }

        EncryptionResult rc =  new EncryptionResult();
        rc.ciphertext = ciphertext;
        rc.iv = dataEncryptionKey.getIV();
        return rc;
    }

    @Override
    public Payload encrypt(@NonNull byte[] data) {
        byte[] clearTextToEncrypt;

        // if a nonce is provided, wrap the data with it
        if (params.getNonce() != null)
        {
            clearTextToEncrypt = new EncodedMessage(data, params).encode();
        } else {
            clearTextToEncrypt = data;
        }

        SecretKey aesKey = getSessionKey();
        EncryptionResult encryptionResult = encryptAes(clearTextToEncrypt, params.getData());

        // wrap the session key with the provided public key
        byte[] encodedKey = wrapSessionKey(aesKey, params.getPublicKey());

        // Payload
        return new EncryptedPayload(encryptionResult.ciphertext, encryptionResult.iv, encodedKey);
    }

    @Override
    public @NonNull String getAlgorithmId() {
        return CryptoConstants.algorithmId;
    }

    @Override
    public void setParameters(@NonNull Parameters params) {
        if (! (params instanceof  PublicKeyParameters))
            throw new IllegalArgumentException ("params illegal type. Expected: " + PublicKeyParameters.class.getName() +
                ". Received: " + params.getClass().getName());

        setPublicKeyParameters((PublicKeyParameters)params);
    }

    /**
     * Set the public key parameters.
     *
     * @param publicKeyParameters containing the public key and other metadata
     */
    public void setPublicKeyParameters(PublicKeyParameters publicKeyParameters) {

        this.params = publicKeyParameters;
        this.wrappedKey = null;

    }

    /**
     * wrap the session key with the provided public key
     * @param sessionKey the session key
     * @param publicKey the public key used to wrap the session key
     * @return the wrapped session key
     */
    protected byte[] wrapSessionKey(SecretKey sessionKey, PublicKey publicKey) {
        if (wrappedKey == null) {
            try {
                Cipher keyEncryptionKey = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                keyEncryptionKey.init(Cipher.WRAP_MODE, publicKey, getRandom());
                wrappedKey = keyEncryptionKey.wrap(sessionKey);
            } catch (Exception e) {
                throw new RuntimeException("Failed to wrap session key", e);
            }
        }
        return wrappedKey;
    }

    /**
     * Get session key. This key will be randomly generated.
     *
     * @return the session key
     */
    protected SecretKey getSessionKey() {
        if (sessionKey == null) {

            KeyGenerator gen;
            try {
                gen = KeyGenerator.getInstance("AES");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("AES algorithm not supported.", e);
            }
            gen.init(256, getRandom());
            sessionKey = gen.generateKey();
        }
        return sessionKey;
    }

    /**
     * Lazily created random number generator.
     *
     * @return random number generator.
     */
    protected SecureRandom getRandom() {
        if (random == null) {
            random = new SecureRandom();
        }
        return random;
    }

}
