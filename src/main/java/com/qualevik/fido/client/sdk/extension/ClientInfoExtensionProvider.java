/*
 * Adds the host app's package name to a response-extension Bundle. It also adds the version name
 * when the package manager supplies one.
 */
package com.qualevik.fido.client.sdk.extension;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * The calling app's package and version.
 */
public class ClientInfoExtensionProvider implements ExtensionBundleProvider {
    @Override
    public Bundle provideBundle(ProtocolOperation operation) {
        Context context = SdkContext.getInstance().getContext();
        Bundle bundle = new Bundle();
        bundle.putString("com.qualevik.sdk.response.clientInfo.package", context.getPackageName());
        try {
            // Flags 0 requests basic package info only. A null versionName simply leaves the
            // version key out.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                bundle.putString("com.qualevik.sdk.response.clientInfo.version", info.versionName);
            }
        } catch (Exception e) {
            // Package details are optional; the package name alone is sent.
        }
        return bundle;
    }
}
