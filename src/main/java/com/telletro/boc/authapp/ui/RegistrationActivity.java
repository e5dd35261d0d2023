/*
 * Registers the user with the FIDO authenticator. onCreate starts SDK initialisation.
 * onUafInitialiseComplete then reads the launch extras, decodes an optional earlier registration
 * request response from URL-safe Base64 JSON, and hands everything to RegistrationRequestTask. The
 * task reports through onSuccess, which returns the FioRegResponse as URL-safe Base64 JSON, or
 * through onError, which returns the error code.
 */
package com.telletro.boc.authapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioRegRequestResponse;
import com.telletro.boc.authapp.model.FioRegResponse;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.authapp.task.RegistrationRequestTask;
import com.telletro.boc.sotp.passcode.FingerprintCapture;

import java.io.UnsupportedEncodingException;

public class RegistrationActivity extends AppCompatActivity implements IUafInitialiseCallback, IOperationErrorCallback, RegistrationRequestTask.IRegistrationRequestSuccess {

	private JsonMapper responseSerializer = new JsonMapper();
	/**
	 * Extra keys that the launching intent supplies; any of them may be absent and is then read as
	 * null.
	 */
	public static final String EXTRA_IN_REG_REQUEST_RESPONSE = "fioRequestResponse";
	public static final String EXTRA_IN_CIN = "cin";
	public static final String EXTRA_IN_CHANNEL = "channel";
	public static final String EXTRA_IN_DEVICE_TOKEN = "deviceToken";
	public static final String EXTRA_IN_APPID = "appId";

	@Override
	public void onBackPressed() {
		// ignore back button press
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FingerprintCapture.hostActivity is pointed at this class before the SDK starts.
		FingerprintCapture.hostActivity = this.getClass();
		FidoSdkHolder.initialise(this, this);
	}

	@Override
	public void onError(final Error error) {
		Intent responseIntent = new Intent();
		responseIntent.putExtra("error", error);
		setResult(error.getCode(), responseIntent);
		finish();
	}

	@Override
	public void onSuccess(FioRegResponse result) {
		Intent responseIntent = new Intent();
		String json = responseSerializer.toJson(result);
		try {
			// Encoded URL-safe without line breaks, the same alphabet used to decode the incoming
			// request response, so the JSON {} becomes e30=. If the charset lookup throws,
			// RESULT_OK is still returned without the response extra.
			responseIntent.putExtra("response", Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		setResult(Activity.RESULT_OK, responseIntent);
		finish();
	}

	@Override
	public void onUafInitialiseComplete() {
		final String cin = getIntent().getExtras().getString(EXTRA_IN_CIN, null);
		final String channel = getIntent().getExtras().getString(EXTRA_IN_CHANNEL, null);
		final String deviceToken = getIntent().getExtras().getString(EXTRA_IN_DEVICE_TOKEN, null);
		final String appId = getIntent().getExtras().getString(EXTRA_IN_APPID, null);
		final String regRequestResponse = getIntent().getExtras().getString(EXTRA_IN_REG_REQUEST_RESPONSE, null);
		FioRegRequestResponse fioRegRequestResponse = null;
		// A blank extra skips decoding and leaves the request response null.
		if (!AppPreferences.isBlank(regRequestResponse)){
			try {
				byte[] data = Base64.decode(regRequestResponse, Base64.URL_SAFE);
				// new String(data) decodes the bytes with the platform default charset.
				String text = new String(data);
				fioRegRequestResponse = responseSerializer.fromJson(text, FioRegRequestResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The four identity values are passed on as read, null values included.
		RegistrationRequestTask task = new RegistrationRequestTask(cin, channel, deviceToken, appId);
		task.setOnError(this);
		task.setOnSuccess(this);
		// Takes the decoded request response or null; the outcome comes back through the onSuccess
		// and onError callbacks set above.
		task.process(fioRegRequestResponse);
	}

	@Override
	public void onUafInitialiseFailed(int code, String response) {
		onError(Error.SDK_NOT_INITIALIZE);
	}
}
