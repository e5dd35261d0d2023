/*
 * Encrypts captured bytes for a recipient RSA public key using the "CDEM1" algorithm from
 * AlgorithmFactory. It writes the results into a Bundle as URL-safe, unwrapped Base64 strings.
 * Each call reads the X.509-encoded key from "dek" and the iv from "ados.iv". The algorithm and
 * its key parameters are created on the first call and reused by later calls on the same instance.
 * encryptWithVerify encrypts a second value with the iv returned by the first encryption.
 */
package com.qualevik.sdk.authenticator.capture.support;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.crypto.envelope.EncryptionAlgorithm;
import com.qualevik.sdk.crypto.envelope.AlgorithmFactory;
import com.qualevik.sdk.crypto.envelope.PublicKeyParameters;
import com.qualevik.sdk.crypto.envelope.EncryptedPayload;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class CdemEncryptor implements EncryptionScheme {

    private PublicKeyParameters sessionKey;
    private EncryptionAlgorithm cipher;
    private int counter;

    private EncryptedPayload encryptData(byte[] data,
                                         byte[] iv,
                                         PublicKey key) throws NoSuchAlgorithmException {

        // Setup runs once per instance: counter goes from 0 to 1, and the key and 8 random bytes
        // fixed here are kept, so a later call's key argument is not used.
        if (cipher == null) {
            cipher = AlgorithmFactory.getAlgorithm("CDEM1");
            sessionKey = new PublicKeyParameters(this.counter++, randomBytes(8), key);
        }

        // The iv is set on the shared parameters on every call, before they are handed to the
        // cipher.
        sessionKey.setData(iv);
        cipher.setParameters(sessionKey);

        return (EncryptedPayload) cipher.encrypt(data);
    }

    private PublicKey loadPublicKey(Bundle input) throws NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] enc = input.getByteArray("dek");

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(enc);
        return keyFactory.generatePublic(keySpec);
    }

    private byte[] randomBytes(int size) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[size];
        // A new SHA1PRNG instance is created per call; NoSuchAlgorithmException propagates if no
        // provider offers it.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.nextBytes(bytes);
        return bytes;
    }

    private EncryptedPayload encryptInto(byte[] data,
                                         Bundle input,
                                         Bundle result) throws NoSuchAlgorithmException, InvalidKeySpecException {

        PublicKey publicKey = loadPublicKey(input);
        byte[] iv = input.getByteArray("ados.iv");

        EncryptedPayload encrypted = encryptData(data, iv, publicKey);

        result.putString("capture.schemeId", "CDEM1");
        result.putString("capture.iv", Base64.encodeToString(encrypted.getIv(), Base64.NO_WRAP | Base64.URL_SAFE));
        result.putString("capture.data", Base64.encodeToString(encrypted.getPayload(), Base64.NO_WRAP | Base64.URL_SAFE));
        result.putString("capture.cdek", Base64.encodeToString(encrypted.getWrappedKey(), Base64.NO_WRAP | Base64.URL_SAFE));

        return encrypted;
    }

    @Override
    public void encrypt(byte[] data, Bundle input, Bundle result) throws NoSuchAlgorithmException, InvalidKeySpecException {
        encryptInto(data, input, result);
    }

    @Override
    public void encryptWithVerify(byte[] data, byte[] verify, Bundle input, Bundle result) throws NoSuchAlgorithmException, InvalidKeySpecException {
        EncryptedPayload encrypted = encryptInto(data, input, result);
        // With a null verify value only the main entries are written; otherwise only the verify
        // ciphertext is added, and its own iv and wrapped key are not stored.
        if (verify != null) {
            EncryptedPayload verifyEncrypted = encryptData(verify, encrypted.getIv(), loadPublicKey(input));
            result.putString("capture.data.verify", Base64.encodeToString(verifyEncrypted.getPayload(), Base64.NO_WRAP | Base64.URL_SAFE));
        }
    }
}
