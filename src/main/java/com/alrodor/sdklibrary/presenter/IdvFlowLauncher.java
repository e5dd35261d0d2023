/*
 * Entry points that start the SDK's screens for a result from a host activity. startCheckId and
 * startTutorial load the endpoint URLs, then build an IdvRequestData from the caller's arguments
 * plus the device ID, model, screen size and app version, and pass it under "PARAMS".
 * startConfigCerts instead installs certificates for the HTTP client. Each method uses its own
 * request code, 534, 260 or 257, so the host can tell the results apart in onActivityResult.
 */
package com.alrodor.sdklibrary.presenter;

import android.app.Activity;
import android.content.Intent;

import com.alrodor.sdklibrary.activity.IdvCheckIDActivity;
import com.alrodor.sdklibrary.activity.IdvConfigCertsActivity;
import com.alrodor.sdklibrary.activity.IdvTutorialActivity;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.net.HttpClientManager;
import com.alrodor.sdklibrary.util.DisplayUtil;
import com.alrodor.sdklibrary.util.DeviceModelInfo;
import com.alrodor.sdklibrary.util.LocaleUtil;
import com.alrodor.sdklibrary.util.NetworkUtils;
import com.alrodor.sdklibrary.util.PrefsHelper;
import com.alrodor.sdklibrary.util.SoundPlayer;

import java.security.cert.Certificate;

public class IdvFlowLauncher {

	/**
	 * Last request built by this launcher; language and region keep the values from the last
	 * startTutorial call.
	 */
	private IdvRequestData requestData;
	private String language;
	private String region;

	public void startCheckId(
			String projectId,
			String metaData,
			String userId,
			String idType,
			String countryCode,
			String executionTime,
			String sign,
			String apKey,
			String driverId,
			Activity activity) {
		// Endpoint URLs are loaded before the started activity first reads them.
		IdvConfigUrls.loadConfig(activity);
		// language and region here are the fields, which hold the values from an earlier
		// startTutorial call on this instance.
		requestData = new IdvRequestData(
				projectId,
				metaData,
				userId,
				idType,
				countryCode,
				executionTime,
				sign,
				apKey,
				NetworkUtils.getDeviceId(activity),
				DeviceModelInfo.getDeviceModel(
						activity),
						DisplayUtil.getScreenSize(activity),
						NetworkUtils.getAppVersion(activity),
						language,
						region
		);
		requestData.setAppID(NetworkUtils.getAppId(activity));
		Intent intent = new Intent(activity, IdvCheckIDActivity.class);
		intent.putExtra("PARAMS", requestData);
		activity.startActivityForResult(intent, 534);
	}

	public void startTutorial(
			String projectId,
			String metaData,
			String userId,
			String idType,
			String countryCode,
			String executionTime,
			String sign,
			String apKey,
			String driverId,
			String language,
			String region,
			Activity activity) {
		this.language = language;
		this.region = region;
		IdvConfigUrls.loadConfig(activity);
		requestData = new IdvRequestData(
				projectId,
				metaData,
				userId,
				idType,
				countryCode,
				executionTime,
				sign,
				apKey,
				NetworkUtils.getDeviceId(activity),
				DeviceModelInfo.getDeviceModel(
						activity),
						DisplayUtil.getScreenSize(activity),
						NetworkUtils.getAppVersion(activity),
						language,
						region
		);
		requestData.setAppID(NetworkUtils.getAppId(activity));
		// Preferences, locale and sound player are set up before the activity starts, so the
		// tutorial screen is created with the requested language already applied.
		PrefsHelper.init(activity, "IDV");
		LocaleUtil.setLanguage(activity, requestData.getLanguage());
		SoundPlayer.getInstance().init(activity, requestData.getLanguage());
		Intent intent = new Intent(activity, IdvTutorialActivity.class);
		intent.putExtra("PARAMS", requestData);
		activity.startActivityForResult(intent, 260);
	}

	public void startConfigCerts(
			String projectId,
			String uid,
			String idType,
			String countryCode,
			Certificate[] certificates,
			Activity activity) {
		// The certificates are stored in a static field before the screen starts, so the HTTP
		// client sees them from then on.
		HttpClientManager.trustedCertificates = certificates;
		Intent intent = new Intent(activity, IdvConfigCertsActivity.class);
		activity.startActivityForResult(intent, 257);
	}
}
