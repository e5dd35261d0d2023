package com.mitavik.mobile.uicomponents.internal.utils;

import android.os.Build;

/**
 * Checks of the running Android version.
 */
public final class SdkVersionUtils {
    private SdkVersionUtils() {
    }

    public static boolean hasLollipopMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
