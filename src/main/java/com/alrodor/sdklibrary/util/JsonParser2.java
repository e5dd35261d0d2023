package com.alrodor.sdklibrary.util;

import android.app.Activity;

public class JsonParser2 {

    public static String getDeviceModel(Activity activity) {
        return DeviceInfo.getDeviceModel();
    }
}
