package com.qualevik.sdk.biometric.base;

import android.content.Context;
import android.os.Bundle;

import java.security.Signature;

/** 
 * The base biometric authenticator class for Android fingerprint authentication, which encompasses
 * samsung (SPass) and android (BiometricPrompt, FingerprintManager) 
 * @hide
 * */
public abstract class BiometricAuthenticator {

	/** get method name definition */
	public static final String GOOGLE = "google";
	/**
	 * Values returned by getMethodName(). isBiometricPrompt() compares against BIOMETRIC_PROMPT by
	 * string equality.
	 */
	public static final String SAMSUNG = "samsung";
	public static final String BIOMETRIC_PROMPT = "biometricprompt";

	/** Flag for no sensor available */
	public static final int SENSOR_NONE = 0;

	/** Flag for sensor available */
	public static final int SENSOR_DEFAULT = 1;

	/** The context provided by the application. */
	private Context context;
	
	/** The callback listener provided to be called by {@code BiometricAuthenticator} */
	private AuthListener listener = null;
	
	/** is authentication already in progress. */
	private boolean inProgress = false;
	
	/** max authentication attempts. */
	private int maxAttempts = 0;

	public BiometricAuthenticator(Context context) {
		this.context = context;
	}
	public Context getContext() {
		return context;
	}

	/**
	 * set number of authentication worker attempts. Values below 1 are ignored.
	 * @param maxAttempts
	 */
	public void setMaxAttempts(int maxAttempts) {
		// 0 is the default and means no limit, because subclasses only enforce the limit when it
		// is non-zero. Values below 1 are ignored, so once a limit is set this method cannot
		// restore the unlimited state.
		if(maxAttempts>0) {
			this.maxAttempts = maxAttempts;
		}
	}

	/**
	 * set listener to be called
	 * @param listener
	 */
	public void setListener(AuthListener listener) {
		// May be null. Most callbacks check for null, but some paths call the listener directly,
		// so set it before starting authentication.
		this.listener = listener;
	}

	/**
	 * Puts the sensor into the identify state ahead of the actual authentication.
	 * Does nothing by default.
	 * @param signature
	 * @throws InterruptedException
	 */
	public void prepare(Signature signature) throws InterruptedException {
	};


	/**
	 * Start authentication.
	 *
	 * @param signature nullable, if non-null then provide the signature to be get a signed result.
	 * @param customize nullable
	 */
	abstract public void startAuthentication(Signature signature, Bundle customize);

	/**
	 * Try to stop any active authentication.
	 * classes that extend our Authenticator class must handle a call to {@code cancel()}
	 * when authentication is in progress.
	 * @param force to cancel forcibly
	 */
	abstract public void cancel(boolean force);

	/**
	 * Set if authentication is in progress. This is an internal method used to track if authentication is in progress.
	 * @param inProgress
	 */
	protected void setInProgress(boolean inProgress) {
		// Only subclasses change this. They set it true when a session starts or the sensor
		// reports ready, and false on success, error or a negative-button click.
		this.inProgress = inProgress;
	}

	/**
	 * Check if core biometric authentication service is available
	 * @return true if biometric authentication is possible on the device otherwise is false.
	 */
	abstract public boolean isAvailable();

	/**
	 * Check if core biometric authentication service is available and owner approved one or more
	 * @return true if owner enrolled biometric data otherwise is false.
	 */
	abstract public boolean hasEnrolled();

	/**
	 * Get method name
	 * @return method implemented in custom authentication
	 */
	abstract public String getMethodName();

	/**
	 * Does biometric authentication using biometric prompt or not
	 * @return true if uses biometric prompt implementation
	 */
	public boolean isBiometricPrompt() {
		// getMethodName() must not return null, because equals is called on its result.
		return getMethodName().equals(BIOMETRIC_PROMPT);
	}

	/**
	 * 
	 * @return true if the authenticator shows its own dialog, false by default.
	 */
	public boolean requiresDialog() {
		return false;
	}

	/**
	 * 
	 * @return the number of max fingerprint verifications attempts.
	 */
	protected int getMaxAttempts() {
		// 0 means unlimited. For example, with 3 the third failed attempt also raises a lockout
		// error.
		return maxAttempts;
	}

	/**
	 * 
	 * @return the listener to be called.
	 */
	public AuthListener getListener() {
		return listener;
	}

	/**
	 * 
	 * @return is authentication already in progress.
	 */
	public boolean isInProgress() {
		return inProgress;
	}

}
