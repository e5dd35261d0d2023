/*
 * Enrols and verifies a passcode inside a capture fragment, either on the device or through an SRP
 * exchange. A STANDARD authenticator stores an scrypt salt and digest in secure storage and checks
 * later entries against it. Other types build SRP credentials and hand them to the base class's
 * delayed authenticate calls, and canCompleteCapture then checks mutual authentication on the
 * results. Subclasses supply the view and call tryEnrollPasscode, tryMatchPasscode or
 * tryVerifyPasscode, which turn any exception into an error message and a failure code.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.srp.SrpClient;
import com.qualevik.sdk.authenticator.srp.SrpStrategyFactory;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.lambdaworks.crypto.SCrypt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

public abstract class PasscodeFragment extends CaptureFragment {

	/**
	 * Order matters: the local no-match path sends NO_MATCH.ordinal(), which is 2 here, as its
	 * errorCode, so reordering the constants changes that code.
	 */
	public enum MatchResult {MATCH_ON_SERVER, EMPTY_PASSCODE, NO_MATCH, MATCH, MATCH_FAILED};

	private PasscodeInput delegate;
	/**
	 * Stays null on the local path; once an SRP path sets it, canCompleteCapture runs the
	 * mutual-authentication check.
	 */
	private SrpClient srpClient;
	private Delay delay = Delay.DEFAULT;

	/**
	 * One SRP client builds two credential sets: an auth set from the current passcode and an
	 * enrol set from the new one. The enrol data is passed first and the auth data second.
	 * STANDARD throws instead, which tryVerifyPasscode reports as failure 2002.
	 */
	private void verifyAndReenrol(String enteredDigits, String newEnteredDigits) {
		if (getType() == Authenticator.Type.STANDARD) {
			// Standard authenticators do not talk to the server
			throw new UnsupportedOperationException("Standard authenticator does not support verify and reenrol");
		}
		else {
			// Create client based on authenticator id
			srpClient = SrpStrategyFactory.createStrategy(getAuthenticatorId());
			// Create and extend the auth request to include SRP data
			byte[] AByte = srpClient.generateCredentials(enteredDigits, getExtensions(), false);
			// Create and extend the enrol request to include SRP data
			byte[] sBands = srpClient.generateCredentials(newEnteredDigits, getExtensions(), true);
			// Authenticate with the enrol and auth SRP data
			authenticateWithKeysDelay(sBands, AByte,
					getEnrollCompleteMessageId(),
					getEnrollFailedMessageId(),
					getDelay());
		}
	}
	
	private void enrollWithPasscode(String enteredDigits) throws SecurityFactoryException, IOException, GeneralSecurityException {
		// STANDARD writes the hash before scheduling completion, so a failed write throws and
		// nothing is scheduled; every other type sends SRP enrol data instead.
		if (getType() == Authenticator.Type.STANDARD) {
			// Standard authenticators do not talk to the server
			storePasscodeHash(enteredDigits);
			authenticateWithDelay(getEnrollCompleteMessageId(),
					getEnrollFailedMessageId(),
					getDelay());
		}
		else {
			// Create client based on authenticator id
			srpClient = SrpStrategyFactory.createStrategy(getAuthenticatorId());
			// Create and extend the enrol request to include SRP data
			byte[] extensionData = srpClient.generateCredentials(enteredDigits, getExtensions(), true);
			// Authenticate with the SRP data
			authenticateWithDataDelay(extensionData, getEnrollCompleteMessageId(), getEnrollFailedMessageId(), getDelay());
		}
	}

	/**
	 * Stores a Base64 string of 96 bytes: 64 random salt bytes followed by the 32-byte scrypt
	 * output. isPasscodeMatch repeats these constants, so changing them here alone stops stored
	 * passcodes from matching.
	 */
	private void storePasscodeHash(String passcode) throws SecurityFactoryException, IOException, GeneralSecurityException {
		// These go to SCrypt.scrypt(password, salt, N, r, p, dkLen) in that order, so the call
		// below uses N = 64 (saltLen), r = 4 and p = 1.
		int cpuCount = 1;
        int memFactor = 4;
        int saltLen = 64;
        int dkLen = 32;

		// Generate the salt
        byte[] saltBytes = new byte[saltLen];
        SecureRandom random = new SecureRandom();
        random.nextBytes(saltBytes);

        // Create the hash
        byte[] hash = SCrypt.scrypt(passcode.getBytes(), saltBytes, saltLen, memFactor, cpuCount, dkLen);

        byte[] storeBytes = new byte[saltLen + dkLen];
        System.arraycopy(saltBytes, 0, storeBytes, 0, saltLen);
        System.arraycopy(hash, 0, storeBytes, saltLen, dkLen);

        String storageString = Base64.encodeToString(storeBytes, 0);
        SecureStorage secureStorage = StorageUtils.openStorageFor(getContext(), getAuthenticatorId());
        secureStorage.put("daon.passcode2", storageString);
    }

	/**
	 * Null or empty input returns EMPTY_PASSCODE with no other action. ADOS returns
	 * MATCH_ON_SERVER as soon as the SRP request is queued, before any server answer. Any other
	 * type checks locally and schedules either the verify-complete run or a retry.
	 */
	private MatchResult matchPasscode(String enteredDigits) throws SecurityFactoryException, FileNotFoundException, GeneralSecurityException {
		MatchResult result = null;

		if ((enteredDigits == null) || (enteredDigits.length() == 0)) { // No code entered
			result = MatchResult.EMPTY_PASSCODE;
		}
		else if (getType() == Authenticator.Type.ADOS) {
			// Show verification UI
			showVerifyUi();
			// Create client based on authenticator id
			srpClient = SrpStrategyFactory.createStrategy(getAuthenticatorId());
			// Create and extend the auth request to include SRP data
			byte[] AByte = srpClient.generateCredentials(enteredDigits, getExtensions(),false);
			// Authenticate with the SRP data
			authenticateWithDataDelay(AByte, getVerifyCompleteMessageId(), getVerifyFailedMessageId(), getDelay());
			result = MatchResult.MATCH_ON_SERVER;
		}
		else {
			// Standard authenticators do not talk to the server
			boolean match = isPasscodeMatch(enteredDigits);
			if (match) { 
				// Match passed
				PasscodePrefs.remove(getContext(), "PREFS_DAON_PasscodeCounter");
				runAuthenticationDelayed(getVerifyCompleteMessageId(), getVerifyFailedMessageId(), getDelay());
				result = MatchResult.MATCH;
			}
			else { 
				// Match failed
				Bundle errorData = new Bundle();
				errorData.putInt("errorCode", MatchResult.NO_MATCH.ordinal());
				retryAttemptWithDelay(errorData, getDelay());
				result = MatchResult.NO_MATCH;
			}
		}

		return result;
	}

	/**
	 * A plain entry under daon.passcode is tried first. Only when that entry is missing or
	 * different is the hashed entry decoded and recomputed with its stored salt. With neither
	 * entry present, the result is false.
	 */
	private boolean isPasscodeMatch(String enteredDigits) throws SecurityFactoryException, FileNotFoundException, GeneralSecurityException {
        SecureStorage secureStorage = StorageUtils.openStorageFor(getContext(), getAuthenticatorId());

        // retrieve the original passcode and compare it
        String original = secureStorage.getString("daon.passcode");
        if (original != null && enteredDigits.equals(original)) {
            return true;
        }

        // Retrieve the hashed value
        secureStorage = StorageUtils.openStorageFor(getContext(), getAuthenticatorId());
        String hashedValueString = secureStorage.getString("daon.passcode2");
        if (hashedValueString != null) {
            int cpuCount = 1;
            int memFactor = 4;
            int saltLen = 64;
            int dkLen = 32;

            // Expects at least 64 + 32 = 96 decoded bytes; a shorter value makes arraycopy throw,
            // which tryMatchPasscode reports as failure 2001.
            byte[] hashedValueBytes = Base64.decode(hashedValueString, 0);

            // Get the salt
            byte[] saltBytes = new byte[saltLen];
            System.arraycopy(hashedValueBytes, 0, saltBytes, 0, saltLen);

            // Get the hash
            byte[] storedHashBytes = new byte[dkLen];
            System.arraycopy(hashedValueBytes, saltLen, storedHashBytes, 0, dkLen);

            // Create the hash
            byte[] enteredHashBytes = SCrypt.scrypt(enteredDigits.getBytes(), saltBytes, saltLen, memFactor, cpuCount, dkLen);

            if (Arrays.equals(storedHashBytes, enteredHashBytes)) {
                return true;
            }
        }
        return false;
    }

	protected abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable	Bundle savedInstanceState);

	protected PasscodeInput getDelegate() {
		return delegate;
	}

	protected int getEnrollFailedMessageId() {
		return R.string.passcode_enroll_failed;
	}

	protected int getEnrollCompleteMessageId() {
		return R.string.passcode_enroll_complete;
	}

	protected int getVerifyFailedMessageId() {
		return R.string.passcode_verify_failed;
	}

	protected int getVerifyCompleteMessageId() {
		return R.string.passcode_verify_complete;
	}

	protected void showEnrollUi() {
		showMessageResource(R.string.passcode_enroll, false);
	}

	protected void showVerifyUi() {
		showMessageResource(R.string.passcode_verify, false);
	}

	public Delay getDelay() {
		return delay;
	}

	public void setDelay(Delay delay) {
		this.delay = delay;
	}

	protected void setDelegate(PasscodeInput delegate) {
		this.delegate = delegate;
	}

	/**
	 * Without an SRP client the capture completes unchecked. With one, a failed
	 * mutual-authentication check writes authStatusCode 1004 into the caller's results and returns
	 * false.
	 */
	@Override
	protected boolean canCompleteCapture(Bundle results) {
		boolean complete = true;
		if (srpClient != null) {
			complete = srpClient.verifyMutualAuth(getExtensions(), results);
			if (!complete) {
				Log.e("DAON", "SRP passcode mutual authentication failed");

				//set error code
				results.putString("authStatusCode", "1004");
			}
		}
		return complete;
	}

	@Override
	protected String getAttemptKey() {
		return "PREFS_DAON_PasscodeCounter";
	}

	/**
	 * Overridable hook that installs DefaultPasscodeRules, bound to this fragment, as the
	 * delegate.
	 */
	protected void initListener() {
		setDelegate(new DefaultPasscodeRules(this));
	}

	/**
	 * Any exception shows the enrol-failed message and fails the capture with code 2002 after the
	 * current delay.
	 */
	protected boolean tryEnrollPasscode(String enrolledCode) {
		try {
			showEnrollUi();
			enrollWithPasscode(enrolledCode);
			return true;
		}
		catch (Exception e) {
			showErrorDelayed(e, getEnrollFailedMessageId());
			failWithDelay(2002, e.getLocalizedMessage(), getDelay());
			return false;
		}
	}

	/**
	 * Any exception from matching, including storage and scrypt errors, shows the verify-failed
	 * message, fails with 2001 and returns MATCH_FAILED.
	 */
	protected MatchResult tryMatchPasscode(String enteredCode) {
		try {
			return matchPasscode(enteredCode);
		}
		catch (Exception e) {
			showErrorDelayed(e, getVerifyFailedMessageId());
			failWithDelay(2001, e.getLocalizedMessage(), getDelay());
			return MatchResult.MATCH_FAILED;
		}
	}

	protected boolean tryVerifyPasscode(String enteredCode, String enrolledCode) {
		try {
			showEnrollUi();
			verifyAndReenrol(enteredCode, enrolledCode);
			return true;
		}
		catch (Exception e) {
			showErrorDelayed(e, getEnrollFailedMessageId());
			failWithDelay(2002, e.getLocalizedMessage(), getDelay());
			return false;
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The delegate is set before the subclass builds its view, so createContentView can
		// already use getDelegate().
		initListener();
		return createContentView(inflater, container, savedInstanceState);
	}
}
