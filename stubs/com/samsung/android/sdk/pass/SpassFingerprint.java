// A stand-in for the phone maker's fingerprint SDK (com.samsung.android.sdk.pass.SpassFingerprint),
// with the members its callers use. Identify runs on the platform fingerprint sensor
// (FingerprintManager) and reports the SDK's event statuses: 0 success, 4 timeout, 7 sensor
// failed, 8 cancelled, 16 no match, 51 operation denied (locked out).
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.Fingerprint;
import android.os.CancellationSignal;
import android.util.SparseArray;

import java.util.List;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);
        void onReady();
        void onStarted();
        void onCompleted();
    }

    private final FingerprintManager manager;
    private CancellationSignal signal;

    public SpassFingerprint(Context context) {
        manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean hasRegisteredFinger() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /** Finger index (from 1) to the enrolled finger's unique ID; null when no finger is enrolled. */
    public SparseArray<String> getRegisteredFingerprintUniqueID() {
        List<Fingerprint> fingers = manager == null ? null : manager.getEnrolledFingerprints();
        if (fingers == null || fingers.isEmpty()) {
            return null;
        }
        SparseArray<String> ids = new SparseArray<>();
        for (int i = 0; i < fingers.size(); i++) {
            ids.put(i + 1, String.valueOf(fingers.get(i).getBiometricId()));
        }
        return ids;
    }

    public synchronized void startIdentify(final IdentifyListener listener) {
        if (signal != null) {
            throw new SpassInvalidStateException("Identify is already running");
        }
        if (!hasRegisteredFinger()) {
            throw new SpassInvalidStateException("No finger is registered");
        }
        final CancellationSignal current = new CancellationSignal();
        signal = current;
        listener.onReady();
        // Unlike the SDK, which drives the maker's own sensor service, identify goes through the
        // platform FingerprintManager with no crypto object and no handler, so its callbacks
        // arrive on the main looper.
        manager.authenticate(null, current, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish(current);
                listener.onStarted();
                listener.onFinished(0);
                listener.onCompleted();
            }

            @Override
            public void onAuthenticationFailed() {
                finish(current);
                listener.onStarted();
                listener.onFinished(16);
                listener.onCompleted();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                finish(current);
                listener.onFinished(toStatus(errorCode));
                listener.onCompleted();
            }
        }, null);
    }

    /** The SDK's own dialog is not available here; identify runs without it. */
    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean withPassword) {
        // The context and withPassword are ignored, so no dialog or backup-password button
        // appears, where the SDK's dialog offers one when withPassword is true.
        startIdentify(listener);
    }

    public synchronized void cancelIdentify() {
        if (signal != null) {
            signal.cancel();
        }
    }

    private synchronized void finish(CancellationSignal current) {
        if (signal == current) {
            signal = null;
        }
    }

    private static int toStatus(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return 4;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                return 8;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                return 51;
            default:
                return 7;
        }
    }
}
