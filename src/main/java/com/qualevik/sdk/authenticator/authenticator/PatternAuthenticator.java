/*
 * Provides the pattern factor, whose registered state is held in this authenticator's secure
 * storage under two pattern entry names; either one counts. createKey deletes both entries only
 * when replacing. removeKeys deletes them only after the superclass removal succeeds, and reset
 * deletes them every time. createKey and reset also drop the pattern counter preference, which
 * nothing here reads.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.PatternFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPatternFragment;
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
 * The main Authenticator pattern class.
 */
public class PatternAuthenticator extends BaseAuthenticator {

    /**
     * Preference key of the pattern counter, removed by createKey and reset.
     */
    private static final String PREFS_DAON_PATTERN_COUNTER = "PREFS_DAON_PatternCounter";

    public PatternAuthenticator(Context context, ClassResolver resolver) {
        super(context, resolver);
    }

    @Override
    protected boolean usesFragmentFlow() throws SecurityFactoryException, FileNotFoundException {
        SecureStorage storage = StorageUtils.openStorageFor(
                getContext(), getId());
        // Either entry name is enough, so storage holding only the first entry still reads as
        // registered.
        return storage.hasEntry("daon.pattern") ||
                storage.hasEntry("daon.pattern2");
    }

    @Override
    protected Class<?> getDefaultActivityClass() {
        return RegisterPatternFragment.class;
    }

    @Override
    public boolean createKey(String alias, String userId, boolean replace) throws SecurityFactoryException, IOException, CertificateException {
        // Replace deletes both pattern entries before the superclass runs. The counter is cleared
        // whether or not replace is set.
        if (replace) {
            SecureStorage storage = StorageUtils.openStorageFor(getContext(), getId());
            storage.deleteKey("daon.pattern");
            storage.deleteKey("daon.pattern2");
        }
        // Reset pattern counter
        PasscodePrefs.remove(getContext(), PREFS_DAON_PATTERN_COUNTER);
        return super.createKey(alias, userId, replace);
    }

    @Override
    protected Class<?> getDefaultFragmentClass() {
        return PatternFragment.class;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.PATTERN;
    }

    @Override
    public boolean removeKeys(String alias) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        // Returns false without touching storage when the superclass removal fails. Otherwise it
        // returns true if at least one entry was deleted; for example, with both entries present
        // the result is true | true = true.
        boolean removed = super.removeKeys(alias);
        if (removed) {
            // Only check if removed if succeeded
            SecureStorage storage = StorageUtils.openStorageFor(getContext(), getId());
            // | rather than ||, so the second entry is deleted even when the first one was.
            removed = storage.deleteKey("daon.pattern") |
                    storage.deleteKey("daon.pattern2");
        }
        return removed;
    }

    @Override
    public String getId() {
        // Fixed identifier naming the secure storage that StorageUtils opens for this factor.
        return "3db50d11-e0a8-4f34-9e49-7eb0399bc7c9";
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    @Override
    public String getName() {
        return "Daon Pattern";
    }

    @Override
    public String getDescription() {
        return "Daon Pattern Authenticator";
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
        // The two entry names this factor owns, the same ones that createKey, removeKeys and reset
        // delete.
        return new String[]{"daon.pattern", "daon.pattern2"};
    }

    @Override
    public Bitmap getCaptureImage() {
        return BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_authenticator_pattern);
    }

    @Override
    public void reset() throws SecurityFactoryException, FileNotFoundException {
        // The superclass reset runs first, then both pattern entries are deleted, then the
        // counter.
        super.reset();
        SecureStorage storage = StorageUtils.openStorageFor(getContext(), getId());
        storage.deleteKey("daon.pattern");
        storage.deleteKey("daon.pattern2");
        // Reset pattern counter
        PasscodePrefs.remove(getContext(), PREFS_DAON_PATTERN_COUNTER);
    }
}
