/*
 * Reads the manufacturer, model and OS release name straight from android.os.Build, so each value
 * is fixed for the life of the process.
 */
package com.alrodor.sdklibrary.util;

import android.os.Build;

/**
 * The device fields sent with every request.
 */
public class DeviceInfo {

    public static String getDeviceMerchant() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
