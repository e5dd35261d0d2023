/*
 * Builds a Bundle of device facts for the SDK: an environment verdict from EnvironmentChecker, a
 * root-check verdict, and identity and version fields read from a DeviceInfoCollector. getBundle
 * refuses to run before the SDK context is initialised, because the root check and the debuggable
 * check both read the application Context from SdkContext.
 */
package com.qualevik.fido.client.sdk.state;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.extension.DeviceInfoCollector;
import com.qualevik.fido.client.sdk.model.DeviceInfo;
import com.scottyab.rootbeer.RootBeer;

/**
 * Provides device information from the FIDO SDK.
 */
public class DeviceInfoProvider implements BundleSupplier {
	/**
	 * Values are stored by their enum name, so the bundle carries the strings "Passed" or
	 * "NotPassed"; renaming a constant changes what readers of the bundle receive.
	 */
	private enum RootStatus {
		NotPassed,
		Passed
	}

	private void addEnvironment(Bundle bundle) {
		bundle.putString("environment", EnvironmentChecker.getEnvironment());
	}

	private void addDeviceStatus(Bundle bundle) {
		Context context = SdkContext.getInstance().getContext();
		RootBeer rootBeer = new RootBeer(context);
		// A rooted device fails the check: isRooted returning true maps to NotPassed.
		RootStatus rootStatus = rootBeer.isRooted() ? RootStatus.NotPassed : RootStatus.Passed;
		bundle.putString("device",rootStatus.toString());
	}

	@Override
	public Bundle getBundle() {
		if (! SdkContext.getInstance().isInitialised()) {
			throw new RuntimeException("The FIDO SDK is not initialized");
		}

		Bundle bundle = new Bundle();
        addEnvironment(bundle);
        addDeviceStatus(bundle);
		DeviceInfoCollector infoCollector = new DeviceInfoCollector();
        DeviceInfo info = infoCollector.getDeviceInfo();

        // Each DeviceInfo field is stored under a fixed key, and a null getter result is stored as
        // a null string value rather than being left out.
        bundle.putString("appId", info.getAppId());
        bundle.putString("deviceId", info.getDeviceId());
        bundle.putString("make", info.getMake());
        bundle.putString("model", info.getModel());
        bundle.putString("name", info.getName());
        bundle.putString("notificationToken", info.getNotificationToken());
        bundle.putString("osVersion", info.getOsVersion());
        bundle.putString("sdkVersion", info.getSdkVersion());
        return bundle;
	}
}
