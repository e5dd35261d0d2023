/*
 * Returns the API level of the running Android system from Build.VERSION.SDK_INT.
 */
package com.dalsabex.libproject.support;

import android.os.Build;

public class VersionUtils {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
