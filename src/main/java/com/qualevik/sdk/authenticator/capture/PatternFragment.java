/*
 * Authenticates the user by a drawn pattern. onCreateView builds a PatternCollect view and
 * PatternParameters from the extensions. onCaptureStart then starts collection in AUTHENTICATE
 * mode, with this fragment as both the listener and the PatternStore. The collector checks each
 * drawn pattern through checkPattern, which compares it with one of two stored records, and
 * reports the outcome through showLockState. That method completes, retries or shows a message.
 * Storing a pattern is refused, since this fragment only authenticates.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;
import com.qualevik.sdk.authenticator.pattern.PatternParameters;
import com.qualevik.sdk.authenticator.pattern.PatternStore;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.lambdaworks.crypto.SCrypt;

import java.util.Arrays;

public class PatternFragment extends CaptureFragment implements PatternCollect.PatternListener, PatternStore {


    /**
     * Placeholder until onCreateView replaces it with parameters built from the extensions.
     */
    private PatternParameters patternParams = new PatternParameters();
    /**
     * Null until onCreateView runs; createPatternView and onCaptureStart dereference it, so the
     * view must be created first.
     */
    private PatternCollect patternCollect;
    private Delay delay = Delay.DEFAULT;

    /**
     * Returns true on the first record that matches; false when neither record exists, the hash
     * differs, or reading and decoding throw.
     */
    private boolean verifyPattern(String pattern) {

        try {
            // The first record is compared with the pattern string as given, with no hashing.
            String storedPatternSHA1 = StorageUtils.openStorageFor(getContext(), getAuthenticatorId()).getString("daon.pattern");
            if (storedPatternSHA1 != null && storedPatternSHA1.equals(pattern)) {
                return true;
            }

            String storedPattern2 = StorageUtils.openStorageFor(getContext(), getAuthenticatorId()).getString("daon.pattern2");
            if (storedPattern2 != null) {
                // stored value is a 64 byte salt followed by a 32 byte hash
                byte[] saltAndhash = Base64.decode(storedPattern2, Base64.DEFAULT);
                byte[] salt = new byte[64];
                byte[] patternHash = new byte[32];
                // A decoded value shorter than 96 bytes makes arraycopy throw, which the catch
                // turns into a snackbar and a false result.
                System.arraycopy(saltAndhash, 0, salt, 0, 64);
                System.arraycopy(saltAndhash, 64, patternHash, 0, 32);

                // scrypt with N=64, r=4, p=1 and a 32-byte output; these must equal the values
                // used when the record was written, or no pattern will ever match.
                byte[] calcPatternHash = SCrypt.scrypt(pattern.getBytes(), salt, 64, 4, 1, 32);
                // Arrays.equals needs both the same length and the same bytes.
                return Arrays.equals(patternHash, calcPatternHash);
            }
        } catch (Exception e) {
            // The exception text is shown, then the method falls through to return false, so an
            // error counts as a mismatch.
            showSnackbar(String.format(getResources().getString(R.string.pattern_validate_exception), e.getLocalizedMessage()), false);
        }

        return false;
    }


    protected ViewGroup createPatternView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.daon_authenticate_pattern, container, false);
        // If the layout has no R.id.layout the collector view is never added, but the layout is
        // still returned.
        ViewGroup patternView = layout.findViewById(R.id.layout);
        if (patternView != null) {
            patternView.addView(patternCollect);
        }
        return layout;
    }

    @Override
    protected void onStatusChanged(int status, boolean isEnroll) {
        if (isEnroll) {
            showMessageResource(R.string.pattern_verify_warning, false);
        }
    }

    public void setDelay(Delay delay) {
        this.delay = delay;
    }

    @Override
    public void showLockState(PatternCollect.PatternResult patternConfiguration) {

        // Results from any mode other than AUTHENTICATE are ignored.
        if (patternConfiguration.getMode() == PatternCollect.Mode.AUTHENTICATE) {
            switch (patternConfiguration.getState()) {
                case VERIFIED:
                    // A verified pattern clears the same counter key that getAttemptKey returns,
                    // so earlier failures are forgotten.
                    PasscodePrefs.remove(getContext(), "PREFS_DAON_PatternCounter");
                    runAuthenticationDelayed(R.string.pattern_verify_complete, R.string.pattern_verify_failed, getDelay());
                    break;
                case CANCELLED:
                    showMessageResource(R.string.pattern_verify_user_cancelled, false);
                    break;
                case NOT_VERIFIED:
                    showMessageResource(R.string.pattern_verify_failed, false);
                    Bundle b = new Bundle();
                    // The error code is the enum ordinal of NOT_VERIFIED, so reordering
                    // PatternCollect's states changes the reported value.
                    b.putInt("errorCode", patternConfiguration.getState().ordinal());
                    retryAttemptWithDelay(b, getDelay());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void storePattern(String pattern) {
        // Authentication never stores a pattern; a call here throws at once.
        throw new RuntimeException("This pattern cannot be stored during authentication");
    }

    protected PatternCollect getPatternCollect() {
        return patternCollect;
    }

    @Override
    public boolean checkPattern(String pattern) {
        return verifyPattern(pattern);
    }

    protected PatternParameters getPatternParams() {
        return patternParams;
    }

    @Override
    protected String getAttemptKey() {
        return "PREFS_DAON_PatternCounter";
    }

    @Override
    protected void onCaptureStart() {
        patternCollect.start(PatternCollect.Mode.AUTHENTICATE, this, patternParams, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The collector must exist before createPatternView, which adds it to the inflated layout.
        patternCollect = new PatternCollect(getContext(), null);
        Bundle bundle = getExtensions();
        patternParams = new PatternParameters(bundle);
        ViewGroup view = createPatternView(inflater, container, savedInstanceState);
        // The parameters built from the extensions are applied to the collector after the view is
        // built.
        patternCollect.setParameters(patternParams);
        return view;
    }

    public Delay getDelay() {
        return delay;
    }
}
