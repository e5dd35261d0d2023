/*
 * Collects device details on each call and returns them as one JSON string under the deviceInfo
 * response key. It never returns null, so the registry always adds it.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.DeviceInfo;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * Device details (make, model, OS) as the deviceInfo response extension.
 */
public class DeviceInfoExtensionProvider implements ExtensionBundleProvider {
    @Override
    public Bundle provideBundle(ProtocolOperation operation) {
        DeviceInfo info = new DeviceInfoCollector().getDeviceInfo();
        Bundle bundle = new Bundle();
        bundle.putString("com.qualevik.sdk.response.deviceInfo", new Gson().toJson(info));
        return bundle;
    }
}
