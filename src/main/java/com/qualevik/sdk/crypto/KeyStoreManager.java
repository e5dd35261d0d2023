/*
 * Declares alias-based key management: creating key pairs and secret keys, encrypting, decrypting
 * and signing with them, and querying, validating or removing them. Every method that acts on a
 * key takes its alias as the first argument and declares IOException and CertificateException.
 */
package com.qualevik.sdk.crypto;

import android.os.Bundle;

import com.qualevik.sdk.crypto.exception.TrustedOperationException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;

public interface KeyStoreManager {

    /**
     * The Bundle carries creation arguments, and this interface fixes no keys for it. Both create
     * methods declare the same exceptions.
     */
    void createKeyPair(String alias, Bundle args)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException;

    void createSecretKey(String alias, Bundle args)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException;

    /**
     * Unlike encryptWithKey, this also declares UnrecoverableKeyException.
     */
    byte[] decryptWithKey(String alias, byte[] encryptedData)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    byte[] encryptWithKey(String alias, byte[] raw)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * The only method with no alias parameter: it returns an alias rather than acting on one.
     */
    String getKeyAlias();

    Date getCreationDate(String alias) throws IOException, CertificateException;

    /**
     * Also declares KeyStoreException and JSONException, since it returns the key's details as
     * JSON text.
     */
    String getKeyInfoJson(String keyAlias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException;

    PublicKey getPublicKey(String alias) throws IOException, CertificateException;

    /**
     * Secret-key counterpart of getPublicKey; it declares UnrecoverableKeyException, which
     * getPublicKey does not.
     */
    SecretKey getSecretKey(String alias)
            throws IOException, UnrecoverableKeyException, CertificateException;

    /**
     * Returns a Signature for the alias rather than a signed result. sign(alias, data) signs the data
     * directly.
     */
    Signature getSigningSignature(String alias)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException;

    /**
     * removeKey and isKeyValid both answer with a boolean and declare only IOException and
     * CertificateException.
     */
    boolean removeKey(String keyAlias) throws IOException, CertificateException;

    boolean isKeyValid(String alias) throws IOException, CertificateException;

    /**
     * Alongside provider and key-spec exceptions, this also declares the SDK's own
     * TrustedOperationException.
     */
    boolean isTrustedOperationAllowed(String alias) throws TrustedOperationException, IOException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException;

    /**
     * Returns the finished signature bytes in one call, whereas a Signature from
     * getSigningSignature can take data in several updates.
     */
    byte[] sign(String alias, byte[] data)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException, CertificateException;

    /**
     * Unlike sign, declares no UnrecoverableKeyException.
     */
    boolean verifySignature(String alias, byte[] data, byte[] signature)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, CertificateException;
}
