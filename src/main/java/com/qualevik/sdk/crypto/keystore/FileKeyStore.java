/*
 * Implements KeyStoreManager by keeping keys either as files in the app's private storage,
 * encrypted through fileCipher with masterKey, or as entries in the AndroidKeyStore provider. Key
 * creation picks the place: when AndroidVersions.isMarshmallowOrHigher() is true, keys are
 * generated inside AndroidKeyStore with the tag as alias; otherwise they are generated in software
 * and written to "<tag>.public" and "<tag>.private" files. Every lookup tries the files first and
 * falls back to AndroidKeyStore, so a tag resolves to whichever store holds it. The algorithm, key
 * size and curve fields set at construction govern both key generation and how stored key bytes
 * are decoded.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.qualevik.sdk.crypto.CipherOperations;
import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.keystore2.AndroidVersions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps keys in encrypted files, falling back to the Android KeyStore.
 */
public class FileKeyStore implements KeyStoreManager {

    /**
     * Key pair algorithm, only ever set to "RSA" or "EC" by configureAlgorithm; it selects the
     * KeyFactory used to decode stored keys, the signature algorithm, and whether encryptWithKey
     * and decryptWithKey proceed.
     */
    protected String algorithm = "RSA";
    /**
     * RSA modulus size in bits; read only when algorithm is "RSA".
     */
    protected int keySize = 2048;
    /**
     * Named EC curve passed to ECGenParameterSpec; read only when algorithm is "EC".
     */
    protected String curve = "secp256r1";
    /**
     * Key handed to fileCipher for every key file write and read, so files written under one
     * masterKey can only be read back with that same key.
     */
    protected SecretKey masterKey;

    /**
     * When null, file storage is off: the store methods write nothing and the load methods return
     * null, so only AndroidKeyStore entries are found.
     */
    protected CipherOperations fileCipher;
    protected Context context;
    /**
     * Value reported by getKeyAlias, taken from the "keystore.property.type" bundle entry.
     */
    private String keyStoreType = "Software";

    /**
     * Without params the defaults RSA, 2048 and secp256r1 remain; with params, each missing entry
     * falls back to the same default, and an algorithm other than "RSA" or "EC" makes construction
     * throw NoSuchAlgorithmException.
     */
    public FileKeyStore(final Context context, final CipherOperations cipher, final SecretKey key, final Bundle params) throws NoSuchAlgorithmException {
        super();
        this.context = context;
        this.fileCipher = cipher;
        this.masterKey = key;
        if (params != null) {
            configureAlgorithm(params.getString("key.property.algorithm", "RSA"),
                    params.getInt("key.property.size", 2048),
                    params.getString("key.property.curve", "secp256r1"));
            keyStoreType = params.getString("keystore.property.type", "Software");
        }
    }

    /**
     * Only the setting for the chosen algorithm is updated: for "EC" the size argument is ignored
     * and keySize keeps its value, and for "RSA" the curve argument is ignored.
     */
    private void configureAlgorithm(final String algo, final int size, final String curve) throws NoSuchAlgorithmException {
        if ("RSA".equals(algo)) {
            this.algorithm = algo;
            keySize = size;
        } else if ("EC".equals(algo)) {
            this.algorithm = algo;
            this.curve = curve;
        } else {
            throw new NoSuchAlgorithmException("Algorithm not supported: " + algo);
        }
    }

    /**
     * Writes the public key as X.509-encoded bytes to "<tag>.public" and the private key as PKCS#8
     * bytes to "<tag>.private", each encrypted with masterKey; loadStoredPublicKey and
     * loadStoredPrivateKey decode exactly these encodings.
     */
    private void storeKeyPair(final KeyPair kp, final String tag) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        if (fileCipher != null) {
            PrivateKey privateKey = kp.getPrivate();
            PublicKey publicKey = kp.getPublic();

            // Store Public Key.
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
            // MODE_PRIVATE replaces any existing file of the same name rather than appending to
            // it.
            FileOutputStream fos = openKeyFileForWrite(tag, "public");
            fileCipher.encryptStream(new ByteArrayInputStream(x509EncodedKeySpec.getEncoded()),
                    fos, masterKey);

            // Store Private Key.
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
            fos = openKeyFileForWrite(tag, "private");
            fileCipher.encryptStream(new ByteArrayInputStream(pkcs8EncodedKeySpec.getEncoded()),
                    fos, masterKey);
        }
    }

    /**
     * Changes the JVM-wide default locale, which affects every thread until it is set back;
     * createKeyPair calls it once to switch and once in a finally block to restore.
     */
    private void applyLocale(final Locale locale) {
        Locale.setDefault(locale);
    }

    /**
     * Writes the raw AES key bytes, encrypted with masterKey, to "<tag>.private", the same file
     * name a key pair's private key uses; loadStoredSecretKey tells the two apart by first trying
     * to decode the file as a private key.
     */
    private void storeSecretKey(final SecretKey key, final String tag) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        if (fileCipher != null) {
            // Store Secret Key.
            SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(), "AES");
            FileOutputStream fos = openKeyFileForWrite(tag, "private");
            fileCipher.encryptStream(new ByteArrayInputStream(keySpec.getEncoded()),
                    fos, masterKey);
        }
    }

    /**
     * getCreationDate reports this last-modified time as the creation date of a file-stored key;
     * null means no such file.
     */
    private Date getFileModifiedDate(String tag, String filetype) {
        File file = new File(context.getFilesDir(), tag + "." + filetype);
        if (file.exists()) {
            return new Date(file.lastModified());
        }
        return null;
    }

    /**
     * The file-stored key comes first; if that yields null (no file or a decoding failure), the
     * AndroidKeyStore entry with the same alias is tried, and getKey returns null when that alias
     * is absent.
     */
    private PrivateKey loadPrivateKey(final String tag) throws IOException, UnrecoverableKeyException, CertificateException {
        PrivateKey key = this.loadStoredPrivateKey(tag);
        if (key != null) {
            return key;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return (PrivateKey) keyStore.getKey(tag, null);
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            return null;
        }
    }

    /**
     * A key pair's private key and a secret key share the "<tag>.private" file, so a file that
     * decodes as a private key under the current algorithm counts as a key pair and yields null
     * here.
     */
    private SecretKey loadStoredSecretKey(final String tag) {
        if ((tag != null) && (fileCipher != null)) {
            if (loadStoredPrivateKey(tag) != null) {
                // A key pair is stored under this tag.
                return null;
            }
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                FileInputStream fis = openKeyFileForRead(tag, "private");
                fileCipher.decryptStream(fis, bos, masterKey);
                byte[] encoded = bos.toByteArray();
                if (encoded == null) {
                    return null;
                }
                // Whatever bytes decryption produces become the AES key material; their length is
                // not checked here.
                return new SecretKeySpec(encoded, "AES");
            } catch (Exception e) {
                // A missing file (FileNotFoundException) or a decryption failure ends here, so
                // callers see absence and an unreadable file the same way.
                return null;
            }
        }
        return null;
    }

    /**
     * Key files are named "<tag>.<filetype>" with filetype "public" or "private"; subclasses can
     * override this and openKeyFileForRead to place the files elsewhere.
     */
    protected FileOutputStream openKeyFileForWrite(String tag, String filetype) throws FileNotFoundException {
        return context.openFileOutput(tag + '.' + filetype, Context.MODE_PRIVATE);
    }

    @Override
    public String getKeyAlias() {
        return keyStoreType;
    }

    @Override
    public PublicKey getPublicKey(final String dataNamespace) throws IOException, CertificateException {
        // The "<tag>.public" file is tried first, then the certificate AndroidKeyStore holds for
        // the alias; null results when neither exists or the provider cannot be loaded.
        PublicKey publicKey = loadStoredPublicKey(dataNamespace);
        if (publicKey != null) {
            return publicKey;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            final Certificate cert = keyStore.getCertificate(dataNamespace);
            if (cert != null) {
                publicKey = cert.getPublicKey();
            }
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
        }
        return publicKey;
    }

    @Override
    public void createSecretKey(final String tag, Bundle params) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {

        // A tag that already resolves to any key, whether file-stored or in AndroidKeyStore and
        // whether a key pair or a secret key, is left untouched, so repeated calls never replace a
        // key.
        if (isKeyValid(tag)) {
            // no need to create the keys again
            return;
        }

        // Only used on the AndroidKeyStore path; a software key written to a file carries no
        // authentication requirement.
        boolean reqAuth = false;
        if (params != null) {
            reqAuth = params.getBoolean("key.property.authentication.required", false);
        }

        if (AndroidVersions.isMarshmallowOrHigher()) {

            // The key lives only in AndroidKeyStore under the tag; generateKey's return value is
            // not kept because getSecretKey finds the entry by alias.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key is limited to AES in CBC mode with PKCS7 padding, for encryption and
            // decryption; the keystore rejects its use with any other mode or padding.
            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(tag, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(reqAuth)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            keyGen.init(keySpec);
            keyGen.generateKey();
        } else {

            // Software fallback: a 256-bit AES key is generated in memory and persisted only
            // through storeSecretKey, so with fileCipher null nothing is kept after return.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey key = keyGen.generateKey();
            storeSecretKey(key, tag);
        }
    }

    @Override
    public boolean verifySignature(String tag, final byte[] data, final byte[] serverSignature) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        // Uses the same lookup as getPublicKey; a tag with no key gives false rather than an
        // exception.
        PublicKey publicKey = getPublicKey(tag);
        if (publicKey == null) {
            return false;
        }

        // The signature algorithm comes from the configured algorithm field, not from the key that
        // was found.
        Signature signer = Signature.getInstance(getSignatureAlgorithm());
        signer.initVerify(publicKey);
        signer.update(data);
        return signer.verify(serverSignature);
    }

    @Override
    public byte[] sign(final String tag, final byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        // Returns null rather than throwing when no private key exists for the tag.
        PrivateKey privateKey = loadPrivateKey(tag);
        if (privateKey == null) {
            return null;
        }
        Signature signer = Signature.getInstance(getSignatureAlgorithm());
        final SecureRandom random = new SecureRandom();
        signer.initSign(privateKey, random);
        signer.update(data);
        return signer.sign();
    }

    protected FileInputStream openKeyFileForRead(String tag, String filetype) throws FileNotFoundException {
        return context.openFileInput(tag + '.' + filetype);
    }

    /**
     * Example: algorithm "EC" gives "SHA256withECDSA" and "RSA" gives "SHA256withRSA"; both use
     * SHA-256, the only digest createKeyPair authorizes for AndroidKeyStore keys.
     */
    public String getSignatureAlgorithm() {
        if ("EC".equals(algorithm)) {
            return "SHA256withECDSA";
        }
        return "SHA256withRSA";
    }

    @Override
    public SecretKey getSecretKey(final String tag) throws IOException, UnrecoverableKeyException, CertificateException {
        // File first, then AndroidKeyStore; for a tag holding a file-stored key pair the file step
        // yields null and the lookup moves on to AndroidKeyStore.
        SecretKey secretKey = loadStoredSecretKey(tag);
        if (secretKey != null) {
            return secretKey;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return (SecretKey) keyStore.getKey(tag, null);
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            return null;
        }
    }

    @Override
    public void createKeyPair(final String tag, Bundle params) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {

        // Same early return as createSecretKey: an existing key of either kind under the tag
        // prevents generation.
        if (isKeyValid(tag)) {
            // no need to create the keys again
            return;
        }

        // Each flag stays false when params is null or lacks the entry.
        boolean reqAuth = false;
        boolean invalidatedByBiometricEnrollment = false;
        boolean useCryptoObject = false;

        if (params != null) {
            reqAuth = params.getBoolean("key.property.authentication.required", false);
        }
        if (params != null) {
            invalidatedByBiometricEnrollment = params.getBoolean("key.property.biometric.enroll.invalidate", false);
        }
        if (params != null) {
            useCryptoObject = params.getBoolean("key.property.use.crypto.object", false);
        }

        android.util.Log.d("CryptoSdk", "Keystore: Algorithm: " + algorithm
                + ", Auth: " + reqAuth
                + ", Invalidate on biometric enrol: " + invalidatedByBiometricEnrollment
                + ", use crypto object: " + useCryptoObject);
        if (algorithm.equals("RSA")) {
            android.util.Log.d("CryptoSdk", "Size: " + keySize);
        } else {
            android.util.Log.d("CryptoSdk", "Curve: " + curve);
        }

        if (AndroidVersions.isMarshmallowOrHigher()) {
            android.util.Log.d("CryptoSdk", "Keystore: M");
            Locale originalLocale = null;
            // Arabic and Persian default locales are swapped for US while the key is generated
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Locale currentLocale = Locale.getDefault();
                String lang = currentLocale.getLanguage();
                if (lang.equals(new Locale("ara").getLanguage()) ||
                        lang.equals(new Locale("ar").getLanguage()) ||
                        lang.equals(new Locale("fa").getLanguage())) {
                    // The original is saved so the finally block can restore it even when
                    // generation throws; originalLocale stays null when no swap was made, which
                    // skips the restore.
                    originalLocale = Locale.getDefault();
                    applyLocale(Locale.US);
                }
            }
            try {
                // Keys are generated inside AndroidKeyStore under the tag as alias; the generated
                // pair is not kept because later lookups find the entry by alias.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");
                KeyGenParameterSpec.Builder aliasBuilder = null;

                if (algorithm.equals("EC")) {
                    aliasBuilder = new KeyGenParameterSpec.Builder(tag, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT);
                    aliasBuilder.setAlgorithmParameterSpec(new ECGenParameterSpec(curve));
                    // SHA-256 is the only digest allowed, matching SHA256withECDSA from
                    // getSignatureAlgorithm.
                    aliasBuilder.setDigests(KeyProperties.DIGEST_SHA256);
                    aliasBuilder.setUserAuthenticationRequired(reqAuth);

                    // When reqAuth is true, this lets one user authentication unlock the key for
                    // 300 seconds; with useCryptoObject the duration stays unset, so each
                    // operation must be authorized through its own crypto object.
                    if (!useCryptoObject) {
                        aliasBuilder.setUserAuthenticationValidityDurationSeconds(300);
                    }
                    // setInvalidatedByBiometricEnrollment exists only from API 24, hence the
                    // Nougat check around both calls.
                    if (AndroidVersions.isNougatOrHigher()) {
                        android.util.Log.d("CryptoSdk", "Set invalidated by biometric enrolment: " + invalidatedByBiometricEnrollment);
                        aliasBuilder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
                    }
                } else {
                    // RSA keys allow SHA-256 with PKCS#1 signature padding and PKCS#1 encryption
                    // padding, matching SHA256withRSA and the RSA/ECB/PKCS1Padding transformation
                    // used by encryptWithKey and decryptWithKey.
                    aliasBuilder = new KeyGenParameterSpec.Builder(tag, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT).
                            setDigests(KeyProperties.DIGEST_SHA256).
                            setKeySize(keySize).
                            setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).
                            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).
                            setUserAuthenticationRequired(reqAuth);

                    if (!useCryptoObject) {
                        aliasBuilder.setUserAuthenticationValidityDurationSeconds(300);
                    }
                    if (AndroidVersions.isNougatOrHigher()) {
                        aliasBuilder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
                    }
                }

                // An attestation challenge is attached only when CryptoManager reports attestation
                // support and the caller supplied a challenge; the resulting certificate chain is
                // what getKeyInfoJson exports.
                if (AndroidVersions.isNougatOrHigher()) {
                    if (CryptoManager.getInstance().isAttestationSupported()) {
                        android.util.Log.d("CryptoSdk", "Keystore: N and above and key attestation supported");
                        byte[] challenge = null;
                        if (params != null) {
                            challenge = params.getByteArray("key.property.attestation.challenge");
                        }
                        if (challenge != null) {
                            android.util.Log.d("CryptoSdk", "Keystore: N with attestation");
                            aliasBuilder.setAttestationChallenge(challenge);
                        }
                    }
                }

                kpg.initialize(aliasBuilder.build());
                kpg.generateKeyPair();
            } catch (Exception e) {
                android.util.Log.d("CryptoSdk", "Keystore: Exception: " + e.getLocalizedMessage());
                // Every failure in this branch, such as a missing provider or an unsupported
                // curve, is rethrown as InvalidAlgorithmParameterException with the original
                // exception as cause.
                throw new InvalidAlgorithmParameterException(e.getLocalizedMessage(), e);
            } finally {
                if (originalLocale != null) {
                    applyLocale(originalLocale);
                }
            }
        } else {

            android.util.Log.d("CryptoSdk", "Keystore: None");
            // Software path: the pair is generated in memory and persisted only through
            // storeKeyPair, so nothing is kept when fileCipher is null.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
            if (algorithm.equals("EC")) {
                kpg.initialize(new ECGenParameterSpec(curve));
            } else {
                kpg.initialize(keySize);
            }
            KeyPair kp = kpg.generateKeyPair();
            storeKeyPair(kp, tag);
        }
    }

    @Override
    public byte[] encryptWithKey(String tag, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A missing key returns null before the algorithm check, so an EC store gets null rather
        // than NoSuchAlgorithmException for an unknown tag.
        PublicKey publicKey = getPublicKey(tag);
        if (publicKey == null) {
            return null;
        }

        if (!"RSA".equals(algorithm)) {
            throw new NoSuchAlgorithmException("Encryption not supported for algorithm: " + algorithm);
        }
        // PKCS#1 padding limits plaintext to the modulus size minus 11 bytes, for example 256 - 11
        // = 245 bytes with the default 2048-bit key; longer data makes doFinal throw
        // IllegalBlockSizeException.
        String object = "RSA/ECB/PKCS1Padding";
        Cipher cipher = Cipher.getInstance(object);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    @Override
    public Signature getSigningSignature(final String tag) throws IOException, InvalidKeyException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // Returns a Signature already initialized for signing but fed no data; the caller supplies
        // data through update and calls sign, and null means the tag has no private key.
        PrivateKey privateKey = loadPrivateKey(tag);
        if (privateKey == null) {
            return null;
        }

        Signature signer = Signature.getInstance(getSignatureAlgorithm());
        final SecureRandom random = new SecureRandom();
        signer.initSign(privateKey, random);
        return signer;
    }

    @Override
    public byte[] decryptWithKey(String tag, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Same lookup and null rule as sign; the data must have been produced with the same
        // RSA/ECB/PKCS1Padding transformation, or doFinal throws BadPaddingException.
        PrivateKey privateKey = loadPrivateKey(tag);
        if (privateKey == null) {
            return null;
        }
        if (!"RSA".equals(algorithm)) {
            throw new NoSuchAlgorithmException("Decryption not supported for algorithm: " + algorithm);
        }
        String object = "RSA/ECB/PKCS1Padding";
        Cipher cipher = Cipher.getInstance(object);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    @Override
    public boolean removeKey(final String tag) throws IOException, CertificateException {
        // If "<tag>.private" existed and was deleted, the result is whether "<tag>.public" was
        // also deleted, and AndroidKeyStore is not touched; otherwise the alias is deleted from
        // AndroidKeyStore and true is returned once deleteEntry does not throw.
        if (context.deleteFile(tag + "." + "private")) {
            return context.deleteFile(tag + "." + "public");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(tag);
            return true;
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            return false;
        }
    }

    @Override
    public boolean isKeyValid(final String tag) throws IOException, CertificateException {
        // The stores are checked in order: file-stored private key, then file-stored secret key,
        // then AndroidKeyStore alias; the first hit returns true.
        if (loadStoredPrivateKey(tag) != null) {
            return true;
        }
        if (loadStoredSecretKey(tag) != null) {
            return true;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(tag);
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            return false;
        }
    }

    @Override
    public boolean isTrustedOperationAllowed(final String tag) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        // Only on this path can the answer be true, and only when the KeyInfo obtained from the
        // AndroidKeyStore KeyFactory reports that the key is inside secure hardware; the else
        // branch always returns false.
        if (AndroidVersions.isMarshmallowOrHigher()) {

            PrivateKey pk = loadPrivateKey(tag);
            if (pk == null) {
                return false;
            }
            KeyFactory factory = KeyFactory.getInstance(pk.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(pk, KeyInfo.class);

            return keyInfo.isInsideSecureHardware();
        } else {
            return false;
        }
    }

    @Override
    public Date getCreationDate(final String tag) throws IOException, CertificateException {

        // For file-stored keys, the private file's modification time is reported as the creation
        // date, so rewriting that file moves the date.
        Date date = this.getFileModifiedDate(tag, "private");
        if (date != null) {
            return date;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Returns null when the alias does not exist.
            return keyStore.getCreationDate(tag);
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            return null;
        }
    }

    @Override
    public String getKeyInfoJson(final String keyName) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        // Exports the AndroidKeyStore certificate chain as a JSON array of Base64 strings, leaf
        // first; null results below Nougat, when there is no chain, or when the leaf lacks the
        // extension with OID 1.3.6.1.4.1.11129.2.1.17.
        if (AndroidVersions.isNougatOrHigher()) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            final Certificate[] certs = keyStore.getCertificateChain(keyName);
            if (certs != null) {
                String[] out = new String[certs.length];
                int index = 0;
                for (final Certificate cert : certs) {
                    if (index == 0) {
                        // Only the first (leaf) certificate is checked for the extension; the cast
                        // expects X.509 certificates in the chain.
                        if (((X509Certificate) cert).getExtensionValue("1.3.6.1.4.1.11129.2.1.17") == null) {
                            // Not an attestable key!
                            return null;
                        }
                    }
                    byte[] encoded = cert.getEncoded();
                    // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so each
                    // array element contains newline characters.
                    out[index++] = new String(Base64.encode(encoded, Base64.DEFAULT));
                }
                return new JSONArray(out).toString();
            }
        }
        return null;
    }

    /**
     * Decrypts "<name>.public" and decodes it with a KeyFactory for the current algorithm; a
     * missing file or bytes of another algorithm yield null instead of an exception.
     */
    protected PublicKey loadStoredPublicKey(String dataNamespace) {
        if ((dataNamespace != null) && (fileCipher != null)) {
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                FileInputStream fis = openKeyFileForRead(dataNamespace, "public");
                fileCipher.decryptStream(fis, bos, masterKey);
                byte[] encoded = bos.toByteArray();
                if (encoded == null) {
                    return null;
                }
                KeyFactory futureKeyFactorys = KeyFactory.getInstance(algorithm);
                return futureKeyFactorys.generatePublic(new X509EncodedKeySpec(encoded));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same scheme for "<tag>.private" with PKCS#8 decoding; other methods read null as "no
     * file-stored key pair", and loadStoredSecretKey relies on this to tell an AES key file from a
     * private key file.
     */
    protected PrivateKey loadStoredPrivateKey(final String tag) {
        if ((tag != null) && (fileCipher != null)) {
            try {
                // Privatekey
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                FileInputStream fis = openKeyFileForRead(tag, "private");
                fileCipher.decryptStream(fis, bos, masterKey);
                byte[] encoded = bos.toByteArray();
                if (encoded == null) {
                    return null;
                }
                // Raw AES key bytes are not a PKCS#8 structure, so decoding a secret key file
                // throws and ends in null.
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
