/*
 * Runs Samsung Pass fingerprint identification repeatedly on a background thread. Each round calls
 * startIdentify and waits on lock until onIdentifyFinished notifies it, then pauses up to a
 * second. The shared cancelled flag ends the loop. onIdentifyFinished sets it for success, cancel,
 * timeout, sensor and denial statuses, and for other statuses only once failedAttempts reaches the
 * maximum, which the constructor sets to 5. identifyListener routes SDK events to overridable
 * methods, which a subclass can replace.
 */
package com.qualevik.sdk.biometric.platform;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.qualevik.sdk.biometric.R;
import com.qualevik.sdk.biometric.base.BiometricAuthenticator;
import com.qualevik.sdk.device.DeviceRegistry;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.security.Signature;

/** 
 * Fingerprint authenticator based on the Samsung Pass SDK.
 * All of the logic for handling callbacks and events is handled by this class
 * and passed to the listener callbacks 
 * @hide
 * */

public class SamsungAuthenticator extends BiometricAuthenticator {

  /**
   * Protected so the dialog subclass can start its own identify with the same SDK objects.
   */
  protected SpassFingerprint spassFingerprint;
  protected Spass spass;
  /**
   * Monitor shared by the worker thread, which waits on it, and onIdentifyFinished, which notifies
   * it.
   */
  protected final Object lock = new Object();

  private boolean cancelled = false;
  private int failedAttempts = 0;
 
  /**
   * spass.initialize can throw SsdkUnsupportedException, which leaves the constructor.
   * setMaxAttempts is virtual, so a subclass override applies here too.
   */
  public SamsungAuthenticator(Context context) throws SsdkUnsupportedException {
    super(context);
    spassFingerprint = new SpassFingerprint(context);
    spass = new Spass();
    spass.initialize(context);
    setMaxAttempts(5);
  }

  /**
   * Any exception from startIdentify sets cancelled so the worker loop exits. An invalid-state
   * failure is reported as error 7 and any other as error 1.
   */
  private void startIdentify() {
    try {
      spassFingerprint.startIdentify(identifyListener);
    } catch (SpassInvalidStateException e) {
      cancelled = true;
      getListener().onFailedAttempt(failedAttempts);
      getListener().onError(7, getContext().getResources().getString(R.string.error_lockout));
    } catch (Exception e) {
      cancelled = true;
      getListener().onFailedAttempt(failedAttempts);
      getListener().onError(1, getContext().getResources().getString(R.string.error_hw_unavailable));
    }
  }

  @Override
  public void startAuthentication(final Signature signature, Bundle customize) {
    failedAttempts = 0;
    cancelled = false;

    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {

      Thread t = new Thread(new Runnable() {
        public void run() {
        // Each pass starts one identify, then blocks until that identify finishes before deciding
        // whether to try again.
        while (!cancelled) {
          startIdentify();
          if (cancelled) {
            break;
          }
          try {
            synchronized (lock) {
              // The first wait ends when onIdentifyFinished calls notifyAll. The timed wait then
              // delays the next attempt by up to 1000 ms.
              lock.wait();
              // wait before the next identify attempt
              lock.wait(1000);
            }
          } catch (InterruptedException e) {
          // nothing to do
          }
        }
        }
      });
      t.start();
    }
    else {
      // Below Lollipop no identify is attempted; failure is reported at once with error 1.
      getListener().onFailedAttempt(failedAttempts);
      getListener().onError(1, getContext().getResources().getString(R.string.error_hw_unavailable));
    }
  }

  @Override
  public void cancel(boolean force) {
    // Failures in cancelIdentify are only logged and not reported to the listener.
    try {
      spassFingerprint.cancelIdentify();
      // Below Android 5.0 report the cancellation (status 8) directly
      if (Build.VERSION.SDK_INT < 21) {
          onIdentifyFinished(8);
      }
    } catch (Exception e) {
      DeviceRegistry.logDebug("Identify: Cancel: " + e.getMessage());
    }
  }

  public void onIdentifyFinished(int eventStatus) {

    // Every finished identify, including a successful one, counts as an attempt.
    failedAttempts += 1;
    cancelled = true;
    setInProgress(false);

    // 0: success, 100: password success
    if (eventStatus == 0 ||
        eventStatus == 100) {
      if(getListener()!=null) {
        getListener().onSuccess();
      }
    }
    // timeout
    else if(eventStatus == 4) {
      if(getListener()!=null) {
        getListener().onFailedAttempt(failedAttempts);
        getListener().onError(3, getContext().getResources().getString(R.string.error_timeout));
      }
    }
    // user cancelled, or cancelled by touching outside
    else if(eventStatus == 8 ||
    		eventStatus == 13) {
      if(getListener()!=null) {
        getListener().onFailedAttempt(failedAttempts);
        getListener().onError(10, getContext().getResources().getString(R.string.error_cancel));
      }
    }
    // sensor failed
    else if(eventStatus == 7) {
      if(getListener()!=null) {
        getListener().onFailedAttempt(failedAttempts);
        getListener().onError(1, getContext().getResources().getString(R.string.error_hw_unavailable));
      }
    // operation denied
    } else if(eventStatus == 51) {
      if(getListener()!=null) {
        getListener().onFailedAttempt(failedAttempts);
        getListener().onError(7, getContext().getResources().getString(R.string.error_lockout));
      }
    } else {
      // Example with max 5: status-1 results on attempts one to four leave cancelled false and the
      // loop retries; the fifth sets cancelled and reports error 7.
      cancelled = (getMaxAttempts()!=0 && failedAttempts >= getMaxAttempts());
      if(getListener()!=null) {
        getListener().onFailedAttempt(failedAttempts);
        if (cancelled) {
          getListener().onError(7, getContext().getResources().getString(R.string.error_lockout));
        }
      }
    }

    // Wakes the worker thread waiting in startAuthentication's loop.
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /**
   * Check if core biometric authentication service is samsung
   * @return true if samsung fingerprint authentication is enabled on the device otherwise is false.
   */
  @Override
  public boolean isAvailable() {
    // Only Lollipop and later can be available; an exception from the SDK check counts as
    // unavailable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        // feature 0: fingerprint
        if (spass != null && spass.isFeatureEnabled(0)) {
          return true;
        }
      } catch (Exception e) {
        DeviceRegistry.logDebug(e.getMessage());
        return false;
      }
    }
    return false;
  }

  @Override
  public boolean hasEnrolled() {
    return spassFingerprint.hasRegisteredFinger();
  }

  @Override
  public String getMethodName() {
    return SAMSUNG;
  }

  /**
   * Routes SDK callbacks through the instance methods so that overrides in a subclass take effect.
   */
  protected SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
    @Override
    public void onFinished(int eventStatus) {
      SamsungAuthenticator.this.onIdentifyFinished(eventStatus);
    }

    @Override
    public void onReady() {
      SamsungAuthenticator.this.onIdentifyReady();
    }

    @Override
    public void onStarted() {
      SamsungAuthenticator.this.onIdentifyTouched();
    }

    @Override
    public void onCompleted() {
      SamsungAuthenticator.this.onIdentifyCompleted();
    }
  };

  /**
   * The help code passed is a string resource id and the message is null.
   */
  public void onIdentifyReady() {
    DeviceRegistry.logDebug("Identify: ready");
    setInProgress(true);
    if(getListener()!=null) {
      getListener().onHelp(R.string.fingerprint_info, null);
    }
  }

  public void onIdentifyTouched() {
    DeviceRegistry.logDebug("Identify: User touched fingerprint sensor");
    if(getListener()!=null) {
      getListener().onHelp(R.string.fingerprint_identifying, null);
    }
  }

  public void onIdentifyCompleted() { }
}
