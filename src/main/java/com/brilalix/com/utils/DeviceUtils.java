package com.brilalix.com.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device facts the pages and screens depend on.
 */
public class DeviceUtils {

    /** A tablet is a device whose screen is of the large size class or bigger. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
