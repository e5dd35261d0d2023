/*
 * Collects a new pattern for enrollment and stores only a salted scrypt hash of it in the
 * authenticator's storage. onCreateView builds the pattern view and its parameters from the
 * extensions. onCaptureStart runs the view in ENROLL mode, with this fragment as both listener and
 * store. The view then reports states to showLockState and the finished pattern to storePattern. A
 * successful save leads to authenticateWithDelay, and any failure is reported with code 2002.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;
import com.qualevik.sdk.authenticator.pattern.PatternStore;
import com.qualevik.sdk.authenticator.pattern.PatternParameters;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.lambdaworks.crypto.SCrypt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public class RegisterPatternFragment extends CaptureFragment implements PatternCollect.PatternListener, PatternStore {

    private PatternCollect patternView;
    private PatternParameters patternParams;
    private Delay delay = Delay.DEFAULT;

    /**
     * The stored value is 64 random salt bytes followed by the 32-byte scrypt output (N 64, r 4, p
     * 1), 96 bytes in all. It is Base64 encoded with Android's DEFAULT flags, which insert line
     * breaks into the text. A verifier must split at byte 64 and recompute with the same
     * parameters.
     */
    private void savePattern(String patternData) throws SecurityFactoryException, IOException, GeneralSecurityException {

		final int SCRYPT_SALT_SIZE = 64;
		// Generate  salt
		final SecureRandom rnd = new SecureRandom();
		byte[] salt = new byte[SCRYPT_SALT_SIZE];
		rnd.nextBytes(salt);
		// Generate Scrypt hash:
		byte[] hash = SCrypt.scrypt(
				patternData.getBytes(),
				salt,
				64,
				4,
				1,
				256 / 8);

		int cryptSize = 256 / 8;
		byte[] saltAndHash = new byte[SCRYPT_SALT_SIZE + cryptSize];

		System.arraycopy(salt, 0, saltAndHash, 0, SCRYPT_SALT_SIZE);
		System.arraycopy(hash, 0, saltAndHash, SCRYPT_SALT_SIZE, cryptSize);
		String hashedResult = Base64.encodeToString(saltAndHash, Base64.DEFAULT);

		StorageUtils
				.openStorageFor(getContext(), getAuthenticatorId())
				.put("daon.pattern2", hashedResult);
	}


    public Delay getDelay() {
        return delay;
    }

    protected ViewGroup inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.daon_register_pattern, container, false);
        ViewGroup layout = (ViewGroup) root.findViewById(R.id.layout);
        // Without a layout container, the pattern view is not attached to the inflated view.
        if (layout != null) {
            layout.addView(patternView);
        }
        return root;
    }

    public void setDelay(Delay delay) {
        this.delay = delay;
    }

    @Override
    public void showLockState(PatternCollect.PatternResult status) {

        // Only ENROLL mode results are shown. Size errors fill the configured minimum or maximum
        // into a snackbar, and unlisted states are ignored.
        if(status.getMode() == PatternCollect.Mode.ENROLL) {
            int msg = 0;
            switch (status.getState()) {
                case ENROLLED: {
                    msg = R.string.pattern_enroll_complete;
                    break;
                }

                case FIRST_ENROLLMENT_COMPLETE: {
                    msg = R.string.pattern_reentry;
                    break;
                }

                case INVALID_CONFIRMATION_ENROLLMENT: {
                    msg = R.string.pattern_reenetry_invalid;
                    break;
                }

                case CANCELLED: {
                    msg = R.string.pattern_enroll_user_cancelled;
                    break;
                }

                case INVALID_ENROLMENT_MIN_SIZE: {
                    String str = getResources().getString(R.string.pattern_enroll_less_than_min);
                    String val = new Integer(patternParams.getMinSize()).toString();
                    showSnackbar(String.format(str,val), false);
                    return;
                }

                case INVALID_ENROLMENT_MAX_SIZE: {
                    String str = getResources().getString(R.string.pattern_enroll_more_than_max);
                    String val = new Integer(patternParams.getMaxSize()).toString();
                    showSnackbar(String.format(str,val), false);
                    return;
                }

                case INVALID_ENROLMENT_WEAK_PATTERN: {
                    msg = R.string.pattern_enroll_weak_pattern;
                    break;
                }

                case ERROR: {
                    msg = R.string.pattern_enroll_failed;
                    break;
                }

                default:
                    return;
            }

            showMessageResource(msg, false);
        }
    }

    @Override
    public void storePattern(String patternData) {
        // Any exception from hashing or storage shows the enrollment failure message and fails
        // with code 2002 and the exception's message.
        try {
            savePattern(patternData);
            authenticateWithDelay(R.string.pattern_enroll_complete, R.string.pattern_enroll_failed, getDelay());
        } catch (Exception e) {
            showMessageResource(R.string.pattern_enroll_failed, false);
            failWithDelay(2002, e.getLocalizedMessage(), getDelay());
        }
    }

    protected PatternCollect getPatternView() {
        return patternView;
    }

    @Override
    public boolean checkPattern(String pattern) {
        // Registration only stores patterns, so any request to verify one through this store
        // throws.
        throw(new RuntimeException("The pattern cannot be validated in the case of registration"));
    }

    protected PatternParameters getPatternParameters() {
        return patternParams;
    }

    public PatternCollect.PatternListener getPatternListener() {
        return this;
    }

    @Override
    public void onCaptureStart() {
        // Requires onCreateView to have run first, because patternView and patternParams are
        // created there.
        patternView.start(
                PatternCollect.Mode.ENROLL,
                getPatternListener(),
                patternParams,
                this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The pattern view must exist before inflateView, which adds it into the layout. The
        // parameters are also applied to it directly afterwards.
        patternView = new PatternCollect(getContext(), null);
        Bundle data = getExtensions();
        patternParams = new PatternParameters(data);
        ViewGroup root = inflateView(inflater, container, savedInstanceState);
        patternView.setParameters(patternParams);

        // enable input on the pattern view
        patternView.setEnabled(true);

        return root;
    }
}
