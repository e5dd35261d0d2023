/*
 * Identifies through the Samsung Pass dialog instead of the background retry loop. One
 * startIdentifyWithDialog call covers a whole session. Any requested maximum becomes 1, every
 * finished status maps to a single success or error with attempt count 0, and requiresDialog
 * reports true.
 */
package com.qualevik.sdk.biometric.platform;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.qualevik.sdk.biometric.R;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.security.Signature;

/** 
 * Samsung Pass authenticator that uses the Samsung identify dialog.
 * All of the logic for handling callbacks and events is handled by this class
 * and passed to the listener callbacks 
 * @hide
 * */

public class SamsungDialogAuthenticator extends SamsungAuthenticator {
	
  public SamsungDialogAuthenticator(Context context) throws SsdkUnsupportedException {
    super(context);
  }

  @Override
  public void setMaxAttempts(int count) {
    // This override also runs during the superclass constructor's setMaxAttempts(5), so the stored
    // maximum is 1.
    super.setMaxAttempts(1);
  }

  @Override
  public void startAuthentication(final Signature signature, Bundle customize) {
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
      // Enrolment is checked first; without it error 1001 is sent with a null message and no
      // dialog is shown.
      if (hasEnrolled()) {
        spassFingerprint.startIdentifyWithDialog(getContext(), identifyListener, false);
      }
      else {
        if (getListener()!=null) { 
          getListener().onFailedAttempt(0); 
          // no fingerprints enrolled
          getListener().onError(1001, null); 
        }
      }

    }
    else {
      if (getListener()!=null) {
        getListener().onFailedAttempt(0);
        getListener().onError(1, null);
      }
    }
  }

  @Override
  public void onIdentifyFinished(int eventStatus) {

    // Unlike the superclass, no attempts are counted and cancelled is not touched, because no
    // worker loop runs.
    setInProgress(false);

    if (getListener()==null) return;

    // user cancelled, or cancelled by touching outside
    if (eventStatus == 8 || eventStatus == 13) {
        getListener().onFailedAttempt(0);
        getListener().onError(10, getContext().getResources().getString(R.string.error_cancel));
    }
    // timeout
    else if(eventStatus == 4) {
        getListener().onFailedAttempt(0);
        getListener().onError(3, getContext().getResources().getString(R.string.error_timeout));
    }
    // quality failed
    else if(eventStatus == 12) {
        getListener().onFailedAttempt(0);
        getListener().onError(2, getContext().getResources().getString(R.string.error_unable_to_process));
    }
    // sensor failed
    else if(eventStatus == 7) {
        getListener().onFailedAttempt(0);
        getListener().onError(1, getContext().getResources().getString(R.string.error_hw_unavailable));
    }
    // operation denied
    else if(eventStatus == 51) {
        getListener().onFailedAttempt(0);
        getListener().onError(7, getContext().getResources().getString(R.string.error_lockout));
    }
    // 0: success, 100: password success
    else if (eventStatus == 0 ||
        eventStatus == 100) {
        getListener().onSuccess();
    } 
    else {
      // Any other status is reported as error 5 with the cancel message.
      getListener().onFailedAttempt(0);
      getListener().onError(5, getContext().getResources().getString(R.string.error_cancel));
    }

    synchronized (lock) {
      lock.notifyAll();
    }
  }

  @Override
  public boolean requiresDialog() {
  	return true;
  }
}
