/*
 * Assembles a DeviceInfo from SdkContext and Android settings: app id, ANDROID_ID, make, model,
 * device name, notification token, OS release and SDK version.
 */
package com.qualevik.fido.client.sdk.extension;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.DeviceInfo;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * Collects the device details the SDK reports.
 */
public class DeviceInfoCollector {
    public DeviceInfo getDeviceInfo() {
        SdkContext sdk = SdkContext.getInstance();
        Context context = sdk.getContext();
        // Without a configured app id, the facet id derived from the context is used.
        String appId = sdk.getAppId() != null ? sdk.getAppId() : UafMessageUtils.getFacetId(context);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The user-set device name may be unset, in which case Build.DEVICE stands in.
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        // Token and SDK version stay null when the SDK bundle or version is not set.
        String token = sdk.getBundle() == null ? null : sdk.getBundle().getString("com.qualevik.sdk.notificationToken");
        return new DeviceInfo(appId, deviceId, Build.MANUFACTURER, Build.MODEL, name != null ? name : Build.DEVICE,
                token, Build.VERSION.RELEASE, sdk.getSdkVersion() == null ? null : sdk.getSdkVersion().toString());
    }
}
