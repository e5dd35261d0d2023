/*
 * Answers both questions through the platform FingerprintManager; a context without a fingerprint
 * service gives false rather than failing.
 */
package com.brilalix.com.widget.biometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Whether the device can take a fingerprint, and whether one is enrolled.
 */
public class BiometricChecker {

    public static boolean isSupportFingerPrintAPI(Context context) {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected();
    }

    public static boolean isEnrolled(Context context) {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Enrolled fingerprints count only on a device whose hardware is detected; if either test
        // fails the result is false.
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
