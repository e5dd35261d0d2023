/*
 * Static entry points that start the app's FIDO flows and hand server responses to task classes.
 * Each start method has a ForResult variant that builds an explicit Intent for the target
 * activity, attaches the needed extras and calls startActivityForResult. The plain variant passes
 * one of the REQUEST_ constants, which the caller then matches in onActivityResult.
 * encodeFioRequest builds the string that startRegistration forwards as an extra. The
 * isFingerprintChanged and isInDeviceList checks return the boolean result of a task's process().
 */
package com.telletro.boc.authapp.http;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.telletro.boc.authapp.model.FioRegRequest;
import com.telletro.boc.authapp.task.DefaultCreateAuthenticationV2ResponsePostExecute;
import com.telletro.boc.authapp.task.IsFingerPrintChangedSamsungTask;
import com.telletro.boc.authapp.task.IsFingerPrintChangedTask;
import com.telletro.boc.authapp.task.IsInDeviceListTask;
import com.telletro.boc.authapp.task.RegistrationResponseTask;
import com.telletro.boc.authapp.ui.AuthenticationActivity;
import com.telletro.boc.authapp.ui.AuthenticationV2Activity;
import com.telletro.boc.authapp.ui.CheckPolicyActivity;
import com.telletro.boc.authapp.ui.DeregistrationActivity;
import com.telletro.boc.authapp.ui.GetFioKeyActivity;
import com.telletro.boc.authapp.ui.RegistrationActivity;

import java.io.UnsupportedEncodingException;

public final class AuthAppLauncher{
	/**
	 * Default request codes; registration, authentication, deregistration, policy check and FIO
	 * key each get a distinct value so onActivityResult can tell them apart, and both
	 * authentication versions share 20.
	 */
	public static final int REQUEST_REGISTRATION = 10;
	public static final int REQUEST_AUTHENTICATION = 20;
	public static final int REQUEST_DEREGISTRATION = 30;
	public static final int REQUEST_CHECK_POLICY = 40;
	public static final int REQUEST_GET_FIO_KEY = 50;

	private AuthAppLauncher(){
	}
	
	/**
	 * Serialises a FioRegRequest to JSON, then encodes its UTF-8 bytes as URL-safe Base64 on one
	 * line, with '-' and '_' in place of '+' and '/'. Padding is kept, e.g. the 2-byte JSON {}
	 * becomes 4 characters ending in one '='.
	 */
	public static String encodeFioRequest(String param, String proxyFlag){
		JsonMapper jsonMapper = new JsonMapper();
		String fioRegReqStr = jsonMapper.toJson(new FioRegRequest(param, proxyFlag));

		String encodedStr = null;
		// Returns null when toJson yields null or encoding fails.
		if (fioRegReqStr != null){
			try {
				byte[] encodePara = fioRegReqStr.getBytes("UTF-8");
				encodedStr = Base64.encodeToString(encodePara, Base64.URL_SAFE | Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				// The exception is only logged, and encodedStr stays null.
				e.printStackTrace();
			}
		}
		
		return encodedStr;
	}

	public static void startDeregistration(Activity activity) {
		startDeregistrationForResult(activity, REQUEST_DEREGISTRATION);
	}

	public static void startDeregistrationForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, DeregistrationActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void processRegistrationResponse(String registrationResponse) {
		// Passes the raw response string to RegistrationResponseTask; nothing is returned to the
		// caller.
		new RegistrationResponseTask(registrationResponse).process();
	}

	public static void startAuthentication( String deviceToken, Activity activity) {
		startAuthenticationForResult(deviceToken, activity, REQUEST_AUTHENTICATION);
	}

	public static void startAuthenticationForResult( String deviceToken,
													 Activity activity, int requestCode) {
		Intent intent = new Intent(activity, AuthenticationActivity.class);
		// AuthenticationActivity has to read the token under the key deviceToken.
		intent.putExtra("deviceToken", deviceToken);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startAuthenticationV2( String deviceToken, Activity activity, String tcUrl) {
		startAuthenticationV2ForResult(deviceToken, activity, tcUrl, REQUEST_AUTHENTICATION);
	}

	public static void startAuthenticationV2ForResult( String deviceToken,
													 Activity activity, String tcUrl, int requestCode) {
		Intent intent = new Intent(activity, AuthenticationV2Activity.class);
		// Uses the same deviceToken key as the first authentication flow; deviceToken is the only
		// extra attached to this Intent.
		intent.putExtra("deviceToken", deviceToken);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void startRegistration( String clientUrl, String
			channel, String deviceToken, String appid, String encodedFioRequest, Activity
			 activity) {
		startRegistrationForResult( clientUrl,  channel, deviceToken, appid, encodedFioRequest,
				activity, REQUEST_REGISTRATION);
	}

	public static void startRegistrationForResult( String clientUrl, String
			channel, String deviceToken, String appid, String encodedFioRequest, Activity
			 activity, int requestCode){
		Intent intent = new Intent(activity, RegistrationActivity.class);
		// Extra keys must match what RegistrationActivity reads: clientUrl travels under the key
		// cin and the encoded request under fioRequestResponse.
		intent.putExtra("channel", channel);
		intent.putExtra("cin", clientUrl);
		intent.putExtra("deviceToken", deviceToken);
		intent.putExtra("appId", appid);
		intent.putExtra("fioRequestResponse", encodedFioRequest);
		 activity.startActivityForResult(intent, requestCode);
	}

	public static boolean isFingerprintChanged(Context ctx) {
		// Before API 23, only a device whose lowercased manufacturer matches this one name uses
		// the vendor-specific task; every other pre-23 device falls through and returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.MANUFACTURER.toLowerCase().matches("samsung")) {
			IsFingerPrintChangedSamsungTask task = new IsFingerPrintChangedSamsungTask(ctx);
			return task.process();
		}

		// From API 23 the check needs USE_FINGERPRINT already granted; without it the method
		// returns false and does not ask for the permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ActivityCompat.checkSelfPermission(ctx.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
			IsFingerPrintChangedTask task = new IsFingerPrintChangedTask(ctx);
			return task.process();
		}
		return false;
	}

	public static void startCheckPolicy(Activity activity) {
		startCheckPolicyForResult(activity, REQUEST_CHECK_POLICY);
	}

	public static void startCheckPolicyForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, CheckPolicyActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	public static void processCreateAuthenticationResponse( String createAuthenticationResponse) {
		// Wraps the raw server response in DefaultCreateAuthenticationV2ResponsePostExecute and
		// runs its process().
		DefaultCreateAuthenticationV2ResponsePostExecute response = new DefaultCreateAuthenticationV2ResponsePostExecute(createAuthenticationResponse);
		response.process();
	}

	public static boolean isInDeviceList(Context ctx) {
		// The result is whatever IsInDeviceListTask.process() reports for the given context.
		IsInDeviceListTask task = new IsInDeviceListTask(ctx);
		return task.process();
	}

	public static void startGetFioKey(Activity activity) {
		startGetFioKeyForResult(activity, REQUEST_GET_FIO_KEY);
	}
	public static void startGetFioKeyForResult(Activity activity, int requestCode) {
		// GetFioKeyActivity is started without extras.
		Intent intent = new Intent(activity, GetFioKeyActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

}
