package com.qualevik.sdk.biometric.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.biometric.R;
import com.qualevik.sdk.biometric.base.BiometricAuthenticator;

import java.security.Signature;

/** 
 * Fingerprint authenticator based on the Android FingerprintManager.
 * All of the logic for handling callbacks and events is handled by this class
 * and passed to the listener callbacks 
 * @hide
 * */
public class FingerprintAuthenticator extends BiometricAuthenticator {

  private CancellationSignal cancellationSignal = null;
  private FingerprintManager fingerprintManager;
  private int failedAttempts = 0;
  private boolean succeeded = false;
  private boolean cancelledByUser = false;
  private boolean cancelRequested = false;

  @TargetApi(Build.VERSION_CODES.M)
  public FingerprintAuthenticator(Context context) {
    super(context);

    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
      // Left null below M. isAvailable() and hasEnrolled() then report false, and prepare() or
      // startAuthentication() must not be called.
      fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }
  }

  // Starts an authentication on a separate thread and cancels it shortly after,
  // so the sensor is put into the identify state in advance.
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void prepare(final Signature signature) throws InterruptedException {

    // Blocks the caller until the background thread has issued authenticate(), then for another
    // 500 ms before cancelling.
    final FingerprintManager.CryptoObject crypto = signature != null ? new FingerprintManager.CryptoObject(signature) : null;
    // Kept in the field, so a cancel() during the wait also stops this preparatory request.
    // startAuthentication() later replaces it.
    final CancellationSignal signal = new CancellationSignal();
    cancellationSignal = signal;
    // To be notified about the end of the call
    final Object lock = new Object();
    final boolean[] called = {false};

    // Call fingerprintManager from a non-UI thread with an empty callback
    new Thread(new Runnable() {
      @Override
      public void run() {

        // The Handler below needs a looper on this thread
        Looper.prepare();
        fingerprintManager.authenticate(crypto,
            signal, 0,
            new FingerprintManager.AuthenticationCallback() {
        	@Override
        	public void onAuthenticationError(int errorCode, CharSequence errString) {}
        	@Override
        	public void onAuthenticationFailed() {}
        	@Override
        	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {}
        	@Override
        	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {}
            }, new Handler());
        // Notify that authenticate was called
        synchronized (lock) {
          // Notifies only after authenticate() has returned, so the cancel below targets a started
          // request.
          called[0] = true;
          lock.notifyAll();
        }
      }
    }).start();

    // wait for the thread to call authenticate
    synchronized (lock) {
      while (!called[0]) {
        lock.wait();
      }
    }

    // Wait a little, then cancel the call
    Thread.sleep(500);
    // The empty callback means the resulting cancelled error is not reported anywhere.
    signal.cancel();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void startAuthentication(Signature signature, Bundle customize) {
    failedAttempts = 0;
    cancellationSignal = new CancellationSignal();
    // Reset per session. cancel() sets both cancel flags, and succeeded blocks errors that arrive
    // after success.
    cancelRequested = false;
    cancelledByUser = false;
    succeeded = false;

    FingerprintManager.CryptoObject crypto = signature != null ? new FingerprintManager.CryptoObject(signature) : null;

    setInProgress(true);
    fingerprintManager.authenticate(crypto, cancellationSignal, 0, new FingerprintCallback(), null);
  }

  @Override
  public void cancel(boolean cancelledByUser) {
	// The base class's force flag is used here as the user-cancel flag. When true, the resulting
	// cancelled error is reported as code 10 with the user-cancel text.
	this.cancelledByUser = cancelledByUser;
	cancelRequested = true;

    if (cancellationSignal != null) {
      cancellationSignal.cancel();
      cancellationSignal = null;
    }
  }
  
  /**
   * Check if core biometric authentication service is android
   * @return true if fingerprint hardware is detected on the device otherwise is false.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public boolean isAvailable() {
    return fingerprintManager != null && 
  	fingerprintManager.isHardwareDetected();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public boolean hasEnrolled() {
    return fingerprintManager != null &&
           fingerprintManager.hasEnrolledFingerprints();
  }

  @Override
  public String getMethodName() {
  	return GOOGLE;
  }
  	  
  @TargetApi(Build.VERSION_CODES.M)
  private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
      // inProgress is cleared even when the error is then suppressed.
      setInProgress(false);
      
      if(succeeded)
        return;

      // A cancellation is only reported when cancel() was called.
      if ((errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) && !cancelRequested)
        return;

      if (getListener() != null) {
        if ((errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) && cancelledByUser) {
        //If the user is cancelling fingerprint authentication, then return the user cancel error code (10).
        getListener().onError(10, getContext().getResources().getString(R.string.error_user_cancel));
        } else {
          getListener().onError(errorCode, errString);
        }
      }
    }

    @Override
    public void onAuthenticationFailed() {
      failedAttempts += 1;
      if (getListener() != null) {
        getListener().onFailedAttempt(failedAttempts);
        // With max 3, the third failure reports onFailedAttempt(3) and then the lockout error.
        // With 0 the lockout error is never raised.
        if (getMaxAttempts()!=0 && failedAttempts >= getMaxAttempts()) {
          if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
          }
          getListener().onError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, getContext().getResources().getString(R.string.error_lockout));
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
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

      // Set first, so an error delivered after success is ignored.
      succeeded = true;
      setInProgress(false);
      
      if(getListener()!=null) {
        getListener().onSuccess();
      }
    }
  }
}
