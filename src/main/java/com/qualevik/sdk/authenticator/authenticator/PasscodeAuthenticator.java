/*
 * Provides the passcode factor, whose registered state is held in this authenticator's secure
 * storage under two passcode entry names; either one counts. Three methods clear those entries at
 * different scopes: createKey only on replace, removeKeys only after the superclass removal
 * succeeds, and reset every time, together with the weak.codes entry. createKey and reset also
 * drop the passcode counter preference.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.PinFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPasscodeFragment;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * The main Authenticator passcode class.
 */
public class PasscodeAuthenticator extends BaseAuthenticator {

    /**
     * Preference key of the passcode counter. createKey and reset remove it, and nothing in this
     * class reads it.
     */
    private static final String PREFS_DAON_PASSCODE_COUNTER = "PREFS_DAON_PasscodeCounter";

    public PasscodeAuthenticator(Context context, ClassResolver resolver) {
        super(context, resolver);
    }

    @Override
    protected boolean usesFragmentFlow() throws SecurityFactoryException, FileNotFoundException {
        SecureStorage storage = StorageUtils.openStorageFor(
                getContext(), getId());
        // Either entry name is enough, so storage holding only the second entry still reads as
        // registered.
        return storage.hasEntry("daon.passcode") ||
                storage.hasEntry("daon.passcode2");
    }

    @Override
    protected Class<?> getDefaultActivityClass() {
        return RegisterPasscodeFragment.class;
    }

    @Override
    public boolean createKey(String alias, String userId, boolean replace) throws SecurityFactoryException, IOException, CertificateException {
        // Replace deletes both passcode entries before the superclass runs. The counter is cleared
        // whether or not replace is set, and weak.codes is left in place.
        if (replace) {
            SecureStorage storage = StorageUtils.openStorageFor(getContext(), getId());
            storage.deleteKey("daon.passcode");
            storage.deleteKey("daon.passcode2");
        }
        // Reset passcode counter
        PasscodePrefs.remove(getContext(), PREFS_DAON_PASSCODE_COUNTER);
        return super.createKey(alias, userId, replace);
    }

    @Override
    protected Class<?> getDefaultFragmentClass() {
        return PinFragment.class;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.PASSCODE;
    }

    @Override
    public boolean removeKeys(String alias) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        // Returns false without touching storage when the superclass removal fails. Otherwise it
        // returns true if at least one entry was deleted; for example, with only the second entry
        // present the result is false | true = true.
        boolean removed = super.removeKeys(alias);
        if (removed) {
            SecureStorage storage = StorageUtils.openStorageFor(getContext(), getId());
            // | rather than ||, so the second entry is deleted even when the first one was.
            removed = storage.deleteKey("daon.passcode") |
                    storage.deleteKey("daon.passcode2");
        }
        return removed;
    }

    @Override
    public String getId() {
        // Fixed identifier naming the secure storage that StorageUtils opens for this factor.
        return "f152a4f9-20c0-48e5-83a8-4b844317e99c";
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    @Override
    public String getName() {
        return "Daon Passcode";
    }

    @Override
    public String getDescription() {
        return "Daon Passcode Authenticator";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVersion() {
        return "1.1.0.0";
    }

    @Override
    protected String[] getAllowedFiles() {
        // Three entry names, including weak.codes, which only reset deletes.
        return new String[]{"daon.passcode", "daon.passcode2", "weak.codes"};
    }

    @Override
    public Bitmap getCaptureImage() {
        return BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_authenticator_pin);
    }

    @Override
    public void reset() throws SecurityFactoryException, FileNotFoundException {
        // The superclass reset runs first, then all three entries are deleted, then the counter.
        super.reset();
        SecureStorage storage = StorageUtils.openStorageFor(getContext(), getId());
        storage.deleteKey("daon.passcode");
        storage.deleteKey("daon.passcode2");
        storage.deleteKey("weak.codes");
        // Reset passcode counter
        PasscodePrefs.remove(getContext(), PREFS_DAON_PASSCODE_COUNTER);
    }
}
