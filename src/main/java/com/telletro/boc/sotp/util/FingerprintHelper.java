/*
 * Starts and stops fingerprint authentication through FingerprintManager, which is looked up only
 * on API 23 and above and stays null below. startListening() does nothing unless the fingerprint
 * permission is granted, hardware is present and at least one fingerprint is enrolled; it then
 * authenticates without a crypto object. The CancellationSignal it creates is shared with
 * stopListening(), which cancels it and clears it. The callback passes each event only to its
 * superclass.
 */
package com.telletro.boc.sotp.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.app.ActivityCompat;

public class FingerprintHelper {
    private FingerprintManager fingerprintManager = null;
    private CancellationSignal cancellationSignal;
    private Context context;

    public FingerprintHelper(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startListening() {
        // A null manager means the device is below API 23, so the method returns without
        // listening.
        if (fingerprintManager != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (!fingerprintManager.isHardwareDetected()) {
                return;
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                return;
            }

            // A new signal is made for each start; an earlier one is not cancelled here, so
            // stopListening() should be called before starting again.
            cancellationSignal = new CancellationSignal();
            try {
                fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintCallback(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            try {
                cancellationSignal.cancel();
                // Clearing the signal makes a second stopListening() call do nothing.
                cancellationSignal = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

        public FingerprintCallback() {
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

        }
    }
}
