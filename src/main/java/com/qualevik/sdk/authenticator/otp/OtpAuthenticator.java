/*
 * Produces one-time passwords from a seed shared with a peer through ECDH. Each public call first
 * loads the saved OtpSession for the given uauth into the session field, and the private helpers
 * then read that field. When the properties contain a certificate chain, the peer key is checked
 * and compared with the stored one. A changed or first-seen key triggers a fresh EC key pair, an
 * agreed secret used as the new seed, and a saved session. Otherwise the stored seed is mixed with
 * a digest of the transaction data and with device-state bits, then fed to a time-based HMAC code
 * at trusted time.
 */
package com.qualevik.sdk.authenticator.otp;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.BundleUtils;
import com.qualevik.sdk.authenticator.time.TimeProvider;
import com.qualevik.sdk.authenticator.time.TrustedTime;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.crypto.otp.Totp;
import com.google.gson.Gson;
import com.scottyab.rootbeer.RootBeer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OtpAuthenticator {

    /**
     * Created on first use by getGson and reused afterwards.
     */
    private Gson gson;
    /**
     * Replaced by each public entry point and by createSession. generateOtp, saveSession and
     * getStoredPeerKey read it without loading it themselves.
     */
    private OtpSession session;

    /**
     * generateSecret only matters when the peer key is unchanged: with false, that branch returns
     * an empty bundle. A new key always returns the device's public key.
     */
    private Bundle generateEcdhOtp(Context context, String uauth, Bundle props, String algorithmName, boolean generateSecret) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, CertPathValidatorException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        Bundle output = new Bundle();
        CertChainKeyResolver keyResolver = new CertChainKeyResolver();
        PublicKey publicKey = keyResolver.getPeerPublicKey(props);
        if (publicKey == null) {
            throw new RuntimeException("No ECDH key supplied");
        }
        byte[] storedPublicKey = getStoredPeerKey();
        // Compares DER encodings. A missing session counts as a new key, so the first provisioning
        // always runs key agreement.
        if (storedPublicKey == null || !Arrays.equals(storedPublicKey, publicKey.getEncoded())) {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
            // An unsupported algorithm throws here, before any key is generated.
            keyGen.initialize(new ECGenParameterSpec(OtpAlgorithms.getCurveName(algorithmName)));
            KeyPair keyPair = keyGen.generateKeyPair();

            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            // ECDH has a single phase, hence true. The raw shared secret becomes the OTP seed.
            agreement.doPhase(publicKey, true);
            // Assigned to the field so the output below reads the newly created public key.
            session = createSession(context, uauth, agreement.generateSecret(), keyPair.getPublic(), publicKey, props);
        } else {
            // Keeps the existing seed and keys but rewrites algorithm, time step and length from
            // the properties. The in-memory session keeps its old values.
            saveSession(context, uauth, props);
            if (generateSecret) {
                output.putString("otp.ecdhPubKey", session.ecdhPublicKey);
                output.putString("otp.ecdhPubKeyFormat", session.ecdhPublicKeyFormat);
            }
            return output;
        }
        output.putString("otp.ecdhPubKey", session.ecdhPublicKey);
        output.putString("otp.ecdhPubKeyFormat", session.ecdhPublicKeyFormat);
        return output;

    }

    /**
     * message is the transaction data. When it is null, the seed is changed only by the
     * device-state mask.
     */
    private Bundle generateOtp(Context context, String uauth, String message, Bundle props, String algorithmName) throws InvalidKeyException, NoSuchAlgorithmException {
        TrustedTime trustedTime = TimeProvider.getCurrentTime();
        byte[] otpKey = Base64.decode(session.seed, 0);
        byte[] data = message == null ? null : message.getBytes();
        // The key is changed in place; the returned digest is not needed here.
        xorWithDigest(otpKey, data, algorithmName);
        // Ties the code to whether the device is rooted, debuggable or an emulator, not only to
        // the seed.
        maskWithDeviceState(context, otpKey);
        SecretKeySpec secretKey = new SecretKeySpec(otpKey, OtpAlgorithms.getMacAlgorithm(algorithmName));
        // The time step (in seconds) and the code length come from the loaded session.
        Totp totp = new Totp(session.timeStep, TimeUnit.SECONDS, session.length, OtpAlgorithms.getMacAlgorithm(algorithmName));
        int otp = totp.generateAt(secretKey, trustedTime.getTime());
        Bundle result = new Bundle();
        // The integer drops leading zeros, so padding restores the fixed width. For example, 42137
        // with length 8 gives "00042137".
        result.putString("otpValue", padWithZeros(Integer.valueOf(otp).toString(), session.length));
        if (message != null) {
            result.putString("transactionData", message);
        }
        return result;
    }

    /**
     * Returns null when nothing has been stored for this uauth yet.
     */
    private OtpSession loadSession(Context context, String uauth) throws SecurityFactoryException, FileNotFoundException {
        SecureStorage secureStorage = StorageUtils.openStorageFor(context, uauth);
        if (!secureStorage.hasEntry("daon.otp.data")) {
            return null;
        } else {
            String json = secureStorage.getString("daon.otp.data");
            return getGson().fromJson(json, OtpSession.class);
        }
    }

    /**
     * Fills in the same defaults as saveSession when a property is absent: OOTPSha256, a 30-second
     * step and 8 digits.
     */
    private OtpSession createSession(Context context, String uauth, byte[] seed, PublicKey publicKey, PublicKey peerPublicKey, Bundle props) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        OtpSession session = new OtpSession();
        session.ecdhPublicKey = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        session.ecdhPublicKeyFormat = "257";
        session.seed = Base64.encodeToString(seed, Base64.NO_WRAP);
        session.peerPublicKey = Base64.encodeToString(peerPublicKey.getEncoded(), Base64.NO_WRAP);
        session.algorithm = BundleUtils.getString(props, "ootpAlgorithm", "OOTPSha256");
        session.timeStep = BundleUtils.getInt(props, "ootpTimeStep", 30);
        session.length = BundleUtils.getInt(props, "ootpLength", 8);
        // Storage is opened per uauth, so each uauth keeps its own session under the same entry
        // name.
        SecureStorage secureStorage = StorageUtils.openStorageFor(context, uauth);
        String json = getGson().toJson(session);
        secureStorage.put("daon.otp.data", json);
        return session;
    }

    /**
     * Calls the static get method of android.os.SystemProperties by reflection. Any lookup failure
     * is thrown as an exception for isEmulator to catch.
     */
    private static String getSystemProperty(String propName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz;
        clazz = Class.forName("android.os.SystemProperties");
        Method getProperty = clazz.getMethod("get", String.class);
        return (String) getProperty.invoke(clazz, propName);
    }

    /**
     * Never truncates. A code already at or past the length is returned as it is, and "123" with
     * length 6 gives "000123".
     */
    private String padWithZeros(String code, int length) {
        if (code == null) {
            return null;
        }
        if (code.length() >= length) {
            return code;
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length - code.length(); i++) {
            sb.append("0");
        }
        sb.append(code);
        return sb.toString();
    }

    /**
     * Bit 2 means rooted, bit 1 debuggable and bit 0 emulator. A rooted, debuggable device gets
     * mask 6, so the last key byte is XORed with 0x06, while a device with none of these leaves
     * the key unchanged. keyBytes must hold at least one byte.
     */
    private void maskWithDeviceState(Context context, byte[] keyBytes) {
        byte mask = 0;
        if (new RootBeer(context).isRooted()) {
            // Plain assignment is enough, since this is the first bit set.
            mask = 1 << 2;
        }
        if (isDebuggable(context)) mask |= 1 << 1;
        if (isEmulator()) mask |= 1 << 0;
        int deviceStateIndex = keyBytes.length - 1;
        keyBytes[deviceStateIndex] ^= mask;
    }

    private static boolean isEmulator() {
        Boolean qemuPropValue;
        try {
            // Any one of the three property checks marks the device as an emulator.
            Boolean standardPropValue = getSystemProperty("ro.hardware").contains("goldfish");
            qemuPropValue = getSystemProperty("ro.kernel.qemu").equals("1");
            Boolean productPropValue = getSystemProperty("ro.product.model").equals("sdk");

            return (qemuPropValue || standardPropValue || productPropValue);
        } catch (Exception ignore) {
            // Ignored errors as we couldn't indicate it is an emulator
            // Gracefully carry on and just return false
        }
        // Reached only when reading a property or calling a method on its value failed.
        return false;
    }

    private static boolean isDebuggable(Context context) {
        return 0 != (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * XORs the first min(value.length, digest.length) bytes. With SHA-256 that is 32 bytes, which
     * covers a 32-byte P-256 shared secret completely. A null key leaves value untouched and
     * returns null.
     */
    private byte[] xorWithDigest(byte[] value, byte[] key, String algorithmName) throws NoSuchAlgorithmException {
        byte[] digest;
        if (key == null) {
            digest = null;
        } else {
            MessageDigest messageDigest = MessageDigest.getInstance(OtpAlgorithms.getDigestAlgorithm(algorithmName));
            digest = messageDigest.digest(key);
            for (int i = 0; i < value.length && i < digest.length; i++) {
                value[i] ^= digest[i];
            }
        }
        return digest;
    }

    /**
     * Requires the session field to be loaded, because the key material is copied from it.
     */
    private void saveSession(Context context, String uauth, Bundle props) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        OtpSession otpSession = new OtpSession();
        otpSession.seed = session.seed;
        otpSession.peerPublicKey = session.peerPublicKey;
        otpSession.ecdhPublicKey = session.ecdhPublicKey;
        otpSession.ecdhPublicKeyFormat = session.ecdhPublicKeyFormat;
        otpSession.algorithm = BundleUtils.getString(props, "ootpAlgorithm", "OOTPSha256");
        otpSession.timeStep = BundleUtils.getInt(props, "ootpTimeStep", 30);
        otpSession.length = BundleUtils.getInt(props, "ootpLength", 8);
        SecureStorage secureStorage = StorageUtils.openStorageFor(context, uauth);
        String json = getGson().toJson(otpSession);
        secureStorage.put("daon.otp.data", json);
    }

    /**
     * Returns null when no session was loaded, which the caller treats as having no stored peer
     * key.
     */
    private byte[] getStoredPeerKey() {
        if (session == null) {
            return null;
        }
        return Base64.decode(session.peerPublicKey, 0);
    }

    private Gson getGson() {
        if (gson == null){
            gson = new Gson();
        }
        return gson;
    }



    public Bundle generate(Context context, String uauth, Bundle props) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, CertPathValidatorException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        // Reloaded on every call, so state from earlier calls on this instance is not reused.
        session = loadSession(context, uauth);
        // The algorithm comes from the properties first, then from the stored session, then the
        // default.
        String algorithmName = BundleUtils.getString(props, "ootpAlgorithm",
                session == null ? "OOTPSha256" : session.algorithm);
        // Always asks for the public key, so both the new-key and same-key branches return it.
        // Without ootpKeyChain in the properties, generateEcdhOtp throws RuntimeException.
        return generateEcdhOtp(context, uauth, props, algorithmName, true);
    }


    public Bundle generateWithAlgorithm(Context context, String uauth, Bundle props, String algorithm) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, CertPathValidatorException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        session = loadSession(context, uauth);
        String keyChain = BundleUtils.getString(props, "ootpKeyChain", null);
        // The presence of a certificate chain chooses provisioning over code generation.
        if (keyChain != null) {
            algorithm = BundleUtils.getString(props, "ootpAlgorithm",
                    session == null ? "OOTPSha256" : session.algorithm);
            return generateEcdhOtp(context, uauth, props, algorithm, false);
        } else {
            // the last argument is used as the transaction data for the OTP
            return generateOtp(context, uauth, algorithm, props, session.algorithm);
        }
    }
}
