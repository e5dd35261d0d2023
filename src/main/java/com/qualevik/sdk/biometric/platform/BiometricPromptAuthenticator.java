/*
 * Runs fingerprint authentication through the platform BiometricPrompt and passes its events to
 * the AuthListener. startAuthentication resets the per-session flags and builds a prompt whose
 * texts come from the caller's Bundle or from string resources. It then authenticates on the main
 * executor with a PromptCallback. The flags negativeClicked, stopRequested and succeeded are
 * shared by cancel(), the negative-button handler and the callback, and they decide which error
 * events reach the listener. Failures are counted against getMaxAttempts() to raise a lockout. On
 * Android Q and later, availability and enrolment come from BiometricManager; below Q they come
 * from the fingerprint feature and FingerprintManager.
 */
package com.qualevik.sdk.biometric.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.qualevik.sdk.biometric.R;
import com.qualevik.sdk.biometric.base.BiometricAuthenticator;

import java.security.Signature;

/**
 * Fingerprint authenticator based on the Android BiometricPrompt.
 * All of the logic for handling callbacks and events is handled by this class
 * and passed to the listener callbacks
 * @hide
 * */
public class BiometricPromptAuthenticator extends BiometricAuthenticator {
    /**
     * Created anew by each startAuthentication. It is set to null by cancel() or by a lockout, so
     * a later cancel does not signal it again.
     */
    private CancellationSignal cancellationSignal = null;
    /**
     * Failed attempts in the current session. It is reset to 0 at start and passed to
     * onFailedAttempt.
     */
    private int failedAttempts = 0;
    // represents the case where the user has cancel the dialog by clicking the negative button.
    private boolean negativeClicked = false;
    // Represents the case where cancel() was called.
    private boolean stopRequested = false;
    /**
     * Set on success so that any error callback arriving afterwards for the same session is not
     * forwarded.
     */
    private boolean succeeded = false;

    @TargetApi(Build.VERSION_CODES.P)
    public BiometricPromptAuthenticator(Context context) {
        super(context);
    }

    /**
     * Bundle.getString(key, default) gives the default when the key is absent or maps to null. A
     * null Bundle and a missing key therefore both yield the resource string.
     */
    private String getStringOrDefault(Bundle promptText, String key, int defaultResourceId)
    {
        if (promptText != null)
        {
            return promptText.getString(key, getContext().getString(defaultResourceId));
        }
        else
        {
            return getContext().getString(defaultResourceId);
        }
    }

    /**
     * Probes by reflection whether the BiometricPrompt class can be loaded. isAvailable uses this
     * below Android Q.
     */
    private boolean isPromptAvailable() {
        try {
            Class.forName("android.hardware.biometrics.BiometricPrompt");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    @TargetApi(Build.VERSION_CODES.P)
    public BiometricPrompt buildPrompt(Bundle promptText) {
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(getContext());
        builder.setDescription(getStringOrDefault(promptText, "description", R.string.fingerprint_description));
        builder.setTitle(getStringOrDefault(promptText, "title", R.string.fingerprint_title));
        builder.setSubtitle(getStringOrDefault(promptText, "subtitle", R.string.fingerprint_subtitle));

        // The cancel button runs on the main executor, the same executor the authentication
        // callbacks use.
        builder.setNegativeButton(getContext().getString(R.string.cancel), getContext().getMainExecutor(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // negativeClicked is set so that the cancellation error the prompt reports
                        // afterwards is dropped in onAuthenticationError. Without it,
                        // USER_CANCELED would reach the listener twice.
                        setInProgress(false);
                        if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
                            // On Huawei devices the authentication is cancelled explicitly.
                            cancel(false);
                        }
                        negativeClicked = true;
                        // The listener first gets the current failure count, then a user-cancel
                        // error.
                        getListener().onFailedAttempt(failedAttempts);
                        getListener().onError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, getContext().getResources().getString(R.string.error_cancel));
                    }
                });
        return builder.build();
    }

   @Override
   public void prepare(Signature signature){
      // do nothing
   }

   @Override
   @TargetApi(Build.VERSION_CODES.P)
    public void startAuthentication(Signature signature, Bundle customize) {
        // Every flag is reset here, so a cancel or success from the previous session cannot
        // suppress this session's errors.
        failedAttempts = 0;
        negativeClicked = false;
        stopRequested = false;
        cancellationSignal = new CancellationSignal();
        succeeded = false;

        // With no signature the prompt authenticates without a crypto object.
        BiometricPrompt.CryptoObject cryptoObject = null;
        if (signature != null) {
            cryptoObject = new BiometricPrompt.CryptoObject(signature);
        }

        setInProgress(true);
        // A new prompt is built for every call, so per-call texts in customize take effect each
        // time.
        buildPrompt(customize).authenticate(cryptoObject, cancellationSignal, getContext().getMainExecutor(), new PromptCallback());
    }

    @Override
    public void cancel(boolean force) {
        // stopRequested is set before the signal is cancelled, so the resulting cancellation error
        // passes the filter in onAuthenticationError and reaches the listener.
        stopRequested = true;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

    }

    /**
     * Check if core biometric authentication service is android
     *
     * @return true if android biometric authentication is available on the device otherwise is false.
     */
    @Override
    public boolean isAvailable() {
        // NONE_ENROLLED is not one of the two excluded results, so a device with sensors but no
        // enrolled biometrics still counts as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            BiometricManager biometricManager = (BiometricManager) getContext().getSystemService(Context.BIOMETRIC_SERVICE);
            if (biometricManager != null) {
                int canAuth = biometricManager.canAuthenticate();
                return (canAuth != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE &&
                        canAuth != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
            }
        }
        else
        {
            PackageManager pm = getContext().getPackageManager();
            if (isPromptAvailable() && pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                return true;
            }
        }

        // Also reached on Q and later when the BIOMETRIC_SERVICE lookup returns null.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean hasEnrolled() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            BiometricManager biometricManager = (BiometricManager) getContext().getSystemService(Context.BIOMETRIC_SERVICE);
            if (biometricManager != null) {
                // True only for BIOMETRIC_SUCCESS, so hardware without enrolment gives false.
                return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
        }
        else
        {
            FingerprintManager fpManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fpManager != null) {
                return fpManager.hasEnrolledFingerprints();
            }
        }
        // Reached when the system service is null; enrolment is then reported as true.
        return true;
    }

    @Override
    public String getMethodName() {
        return BIOMETRIC_PROMPT;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private class NoOpPromptCallback extends BiometricPrompt.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        @Override
        public void onAuthenticationFailed() {
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private class PromptCallback extends BiometricPrompt.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {


            // In-progress is cleared before any filtering, so even an error that is not forwarded
            // ends the session.
            setInProgress(false);

            // Example: after a match, a cancellation reported for the same session stops here.
            if (succeeded)
                return;

            // A cancellation is only reported when cancel() was called.
            if ((errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) && !stopRequested)
                return;

            // No enrolled biometrics is reported with the SDK's own error code.
            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS) {
                errorCode = 1001;
            }

            // The negative button has already reported the cancellation.
            boolean isCancelled = (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ||
                    errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
            // Example: the user presses Cancel, onClick reports USER_CANCELED, and the prompt's
            // own cancellation error then arrives and is dropped here.
            if (isCancelled && negativeClicked)
                return;


            if (getListener() != null) {
                getListener().onError(errorCode, errString);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // Example with maxAttempts 3: the third failure calls onFailedAttempt(3), cancels the
            // signal and reports BIOMETRIC_ERROR_LOCKOUT. With the default of 0 there is no limit.
            failedAttempts += 1;
            if (getListener() != null) {
                getListener().onFailedAttempt(failedAttempts);
                if (getMaxAttempts() != 0 && failedAttempts >= getMaxAttempts()) {
                    setInProgress(false);
                    // stopRequested stays false here. A cancellation error that arrives for this
                    // signal is therefore dropped, and the lockout remains the only error
                    // reported.
                    if (cancellationSignal != null) {
                        cancellationSignal.cancel();
                        cancellationSignal = null;
                    }
                    getListener().onError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, getContext().getResources().getString(R.string.error_lockout));
                }
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            if (getListener() != null) {
                getListener().onHelp(helpCode, helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

            // Set before the listener runs so that any later error callback is ignored.
            succeeded = true;
            setInProgress(false);

            if (getListener() != null) {
                getListener().onSuccess();
            }
        }
    }
}
