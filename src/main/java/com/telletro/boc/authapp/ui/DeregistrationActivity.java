/*
 * Removes the local registration at once, with no server call. The stored fio key and the
 * blacklisted authenticator value are cleared, and the old key is returned to the caller as the
 * response extra. With no key stored, it answers USER_NOT_YET_REGISTER instead.
 */
package com.telletro.boc.authapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;

public class DeregistrationActivity extends AppCompatActivity implements IOperationErrorCallback{

	@Override
	public void onBackPressed() {
		// ignore back button press
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The holder's context is set only when none exists yet, so a context set earlier is kept.
		if (FidoSdkHolder.getContext() == null){
			FidoSdkHolder.setContext(this);
		}
		// The key is read before the clear so it can still be returned.
		String fioKey = AppPreferences.getFioKey();
		if (AppPreferences.isBlank(fioKey)){
			// The return stops onCreate here; onError has already set the result and called
			// finish.
			onError(Error.USER_NOT_YET_REGISTER);
			return;
		}

		AppPreferences.setFioKey(null);
		AppPreferences.setBlackListAuthenticator(null);

		Intent responseIntent = new Intent();
		responseIntent.putExtra("response", fioKey);
		setResult(Activity.RESULT_OK, responseIntent);
		finish();
	}

	@Override
	public void onError(Error error) {
		Intent responseIntent = new Intent();
		responseIntent.putExtra("error", error);
		setResult(error.getCode(), responseIntent);
		finish();
	}

}
