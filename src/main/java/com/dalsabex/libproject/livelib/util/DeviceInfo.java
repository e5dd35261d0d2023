/*
 * Returns the device's manufacturer, model and OS release string, each read straight from
 * android.os.Build.
 */
package com.dalsabex.libproject.livelib.util;

import android.os.Build;

public class DeviceInfo {

    public static String getDeviceMerchant() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
