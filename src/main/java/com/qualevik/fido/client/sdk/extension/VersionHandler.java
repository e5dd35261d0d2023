/*
 * Returns a new bundle on each call holding a fixed version string, whatever the operation.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * This class supplies the SDK version.
 */

public class VersionHandler implements ExtensionBundleProvider {

    @Override
    public Bundle provideBundle(ProtocolOperation operation) {

        Bundle result = new Bundle();
        result.putString("com.qualevik.sdk.version", "2.5.0.61");
		return result;
	}
}
