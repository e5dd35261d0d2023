// A stand-in for the phone maker's fingerprint SDK (com.samsung.android.sdk.pass.Spass). The SDK
// only works on that maker's devices; the fingerprint feature is the platform's sensor.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    private boolean fingerprintFeature;

    /** Throws on devices of other makers, as the SDK does. */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException("Not supported on " + Build.MANUFACTURER + " devices");
        }
        fingerprintFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /** Feature 0 is the fingerprint sensor, feature 3 the enrolled fingers' unique IDs. */
    public boolean isFeatureEnabled(int feature) {
        return (feature == 0 || feature == 3) && fingerprintFeature;
    }
}
