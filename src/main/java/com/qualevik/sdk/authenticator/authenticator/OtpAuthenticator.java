/*
 * Provides an offline OTP factor whose registration state is the presence of one entry in this
 * authenticator's secure storage. Session authentication writes the key store order when that
 * entry is missing, initialises the session, merges values generated by the otp package's
 * OtpAuthenticator into the result bundle and starts registration, with no silent or UI check. Key
 * authentication either defers to the superclass UI flow or, when otpTransactionUI is not set,
 * generates values directly and reports them. createKey with replace and reset both delete the
 * entry.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.capture.QrScanFragment;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.BundleUtils;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * The main Authenticator OTP class.
 */
public class OtpAuthenticator extends SilentAuthenticator {

    public OtpAuthenticator(Context context, ClassResolver resolver) {
        super(context, resolver);
    }

    @Override
    protected boolean usesFragmentFlow() throws SecurityFactoryException, FileNotFoundException {
        // Registered means the OTP data entry exists in the storage opened under this
        // authenticator's id.
        SecureStorage storage = StorageUtils.openStorageFor(
                getContext(), getId());
        return storage.hasEntry("daon.otp.data");
    }

    @Override
    protected Class<?> getDefaultActivityClass() {
        return QrScanFragment.class;
    }

    @Override
    public void authenticate(String sdkSessionId, Bundle extras, Authenticator.AuthenticatorListener listener) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, CertPathValidatorException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {

        if (!usesFragmentFlow()) {
            // no OTP registered yet
            StorageUtils.writeKey(getContext(), getId(),
                    getKeyStoreOrder(extras));
        }
        initAuthentication(sdkSessionId, extras, listener);
        // Generation happens after initAuthentication and before startRegistration, so the result
        // bundle already holds the generated values when registration begins.
        getResultBundle().putAll(new com.qualevik.sdk.authenticator.otp.OtpAuthenticator().generate(getContext(), getId(), extras));
        startRegistration();
    }

    @Override
    public void authenticate(Authenticator.KeyEntry[] aks, Bundle extras, Authenticator.AuthenticatorListener listener) throws Exception {
        // Without the otpTransactionUI flag, values are generated with no UI. If
        // initKeyAuthentication leaves info.error.code in the result bundle, the method returns
        // without generating anything or calling sendResult.
        if (isUiRequested(extras)) {
            super.authenticate(aks, extras, listener);
        } else {
            initKeyAuthentication(aks, extras, listener);
            if (getResultBundle().containsKey("info.error.code")) {
                return;
            }
            // The null last argument is passed to generateWithAlgorithm as is. Success is then
            // reported with code 0 and no message.
            getResultBundle().putAll(new com.qualevik.sdk.authenticator.otp.OtpAuthenticator().generateWithAlgorithm(
                    getContext(), getId(), extras, null));
            sendResult(false, 0, null);
        }
    }

    @Override
    protected boolean isUiRequested(Bundle extras) {
        return BundleUtils.getBoolean(extras, "otpTransactionUI", false);
    }

    @Override
    public boolean createKey(String alias, String userId, boolean replace) throws SecurityFactoryException, IOException, CertificateException {
        // With replace, the stored OTP data is deleted before the superclass creates the key.
        // Without replace, the existing entry is kept.
        if (replace) {
            StorageUtils.openStorageFor(getContext(), getId()).deleteKey("daon.otp.data");
        }
        return super.createKey(alias, userId, replace);
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.OTP;
    }

    @Override
    public String getId() {
        return "c9c8b326-1238-11e8-b642-0ed5f89f718b";
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    @Override
    public String getName() {
        return "Daon Offline OTP";
    }

    @Override
    public String getDescription() {
        return "Daon Offline OTP Authenticator";
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public String getVersion() {
        return "1.0.0.0";
    }

    @Override
    protected String[] getAllowedFiles() {
        // The single storage entry this factor owns, the same name that createKey and reset
        // delete.
        return new String[]{"daon.otp.data"};
    }

    @Override
    protected Class<?> getDefaultFragmentClass() {
        return QrScanFragment.class;
    }

    @Override
    public void reset() throws SecurityFactoryException, FileNotFoundException {
        // The superclass reset runs first, and the OTP entry is deleted afterwards.
        super.reset();
        StorageUtils.openStorageFor(getContext(), getId()).
                deleteKey("daon.otp.data");
    }
}
