/*
 * Returns the same Build model string as DeviceInfo.getDeviceModel.
 */
package com.alrodor.sdklibrary.util;

import android.app.Activity;

public class DeviceModelInfo {

    public static String getDeviceModel(Activity activity) {
        return DeviceInfo.getDeviceModel();
    }
}
