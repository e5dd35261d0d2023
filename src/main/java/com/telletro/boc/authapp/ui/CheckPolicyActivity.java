/*
 * Reports whether the device can use the FIDO authenticator. onCreate turns away devices below
 * Android M and M devices with no enrolled fingerprint. Otherwise it initialises the FIDO SDK and,
 * on success, runs FidoAuthenticatorTask, whose boolean outcome is returned as the response extra.
 * Every path ends by setting a result and finishing.
 */
package com.telletro.boc.authapp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.FidoAuthenticatorTask;
import com.telletro.boc.authapp.task.IOperationErrorCallback;

import java.util.List;

public class CheckPolicyActivity extends AppCompatActivity implements IUafInitialiseCallback, FidoAuthenticatorTask.IAuthenticatorCheckResult, IOperationErrorCallback {

	/**
	 * Returns false only when every check can be made and shows no enrolled fingerprint: version M
	 * or later, a FingerprintManager, the USE_FINGERPRINT permission and detected hardware. A
	 * missing manager, a denied permission or absent hardware all return true, as does any version
	 * below M.
	 */
	private boolean hasFingerprintSupport() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManager fm = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
			if (fm != null) {
				int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
				if (hasPermission == PackageManager.PERMISSION_GRANTED) {
					if (fm.isHardwareDetected()) {
						return fm.hasEnrolledFingerprints();
					}
				}
			}
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// ignore back button press
	}

	private final String manufacturer = "samsung";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (hasFingerprintSupport()) {
				FidoSdkHolder.initialise(CheckPolicyActivity.this, this);
			} else {
				// No enrolled fingerprint was found, so the caller gets FINGERPRINT_NOT_FOUND
				// without the SDK being initialised.
				onError(Error.FINGERPRINT_NOT_FOUND);
				finish();
			}
		} else {
			// Devices below M are turned away before any fingerprint check.
			onError(Error.INCOMPATIBLE_DEVICE);
			finish();
		}
	}

	@Override
	public void onError(Error error) {
		Intent responseIntent = new Intent();
		// Errors report response false together with the error, and use the error's code as the
		// result code.
		responseIntent.putExtra("error", error);
		responseIntent.putExtra("response", false);
		setResult(error.getCode(), responseIntent);
		finish();
	}

	@Override
	public void onResult(boolean result, List<List<String>> reason) {
		Intent responseIntent = new Intent();
		responseIntent.putExtra("response", result);
		setResult(Activity.RESULT_OK, responseIntent);
		finish();
	}

	@Override
	public void onUafInitialiseComplete() {
		FidoAuthenticatorTask fidoAuthenticatorTask = new FidoAuthenticatorTask();
		fidoAuthenticatorTask.setOnResult(this);
		fidoAuthenticatorTask.setOnError(this);
		fidoAuthenticatorTask.execute((Void) null);
	}

	@Override
	public void onUafInitialiseFailed(int code, String response) {
		onError(Error.SDK_NOT_INITIALIZE);
	}

}
