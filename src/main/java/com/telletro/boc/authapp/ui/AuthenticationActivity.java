/*
 * Runs one authentication as an activity launched for a result. onCreate starts FIDO SDK
 * initialisation with this activity as the callback. onUafInitialiseComplete then checks that a
 * fio key is stored and that the fingerprint has not changed before starting
 * CreateTransactionRequestTask. The task's post-execute handler reports back through onSuccess or
 * onError, each of which sets the result and finishes. transactionDisplayer is shared between the
 * start of the transaction and onActivityResult, which forwards activity results to it.
 */
package com.telletro.boc.authapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioAuthenticationResponseResponse;
import com.telletro.boc.authapp.task.CreateTransactionRequestTask;
import com.telletro.boc.authapp.task.DefaultCreateAuthenticationResponsePostExecute;
import com.telletro.boc.authapp.task.DefaultCreateTransactionRequestPostExecute;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.passcode.FingerprintCapture;

public class AuthenticationActivity extends AppCompatActivity implements IUafInitialiseCallback, DefaultCreateAuthenticationResponsePostExecute.ICreateAuthenticationResponseSuccess, IOperationErrorCallback{

	private TransactionDisplayer transactionDisplayer;

	public static final String EXTRA_IN_DEVICE_TOKEN = "deviceToken";

	private static final int requestCode = 10;
	private JsonMapper responseSerializer = new JsonMapper();

	@Override
	protected void onActivityResult(int i, int i1, Intent intent) {
		// Relies on transactionDisplayer having been created in onUafInitialiseComplete or onError
		// before any result arrives.
		transactionDisplayer.processActivityResult(i, i1, intent);
	}

	/**
	 * Ignoring back means the activity ends only through onSuccess or onError, both of which set a
	 * result.
	 */
	@Override
	public void onBackPressed() {
		// ignore back button press
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this class in the static FingerprintCapture.hostActivity before initialisation
		// starts.
		FingerprintCapture.hostActivity = this.getClass();
		FidoSdkHolder.initialise(this, this);
	}

	@Override
	public void onError(Error error) {
		Intent responseIntent = new Intent();
		// hasTransaction is false only when the error code equals NO_TRANSACTION's code; every
		// other error reports true. The error's own code becomes the activity result code.
		responseIntent.putExtra("hasTransaction", error == null || error.getCode() != Error.NO_TRANSACTION.getCode());
		responseIntent.putExtra("error", error);
		setResult(error.getCode(), responseIntent);
		transactionDisplayer  = new TransactionDisplayer(this, requestCode);
		finish();
	}

	@Override
	public void onSuccess(FioAuthenticationResponseResponse result) {
		Intent responseIntent = new Intent();
		// A null result is passed on to onError(Error.NO_TRANSACTION), so the caller gets that
		// code with hasTransaction false, and the extras built here are dropped.
		responseIntent.putExtra("hasTransaction", result != null);
		responseIntent.putExtra("response", responseSerializer.toJson(result));
		if (result == null){
			onError(Error.NO_TRANSACTION);
			return;
		}
		setResult(Activity.RESULT_OK, responseIntent);
		finish();
	}

	@Override
	public void onUafInitialiseComplete() {
		// Checks run in order and the first failure ends the flow: no stored fio key gives
		// USER_NOT_YET_REGISTER, then a changed fingerprint gives FINGERPRINT_CHANGED.
		if (AppPreferences.isBlank(AppPreferences.getFioKey())){
			onError(Error.USER_NOT_YET_REGISTER);
			return;
		}

		if (AuthAppLauncher.isFingerprintChanged(this)){
			onError(Error.FINGERPRINT_CHANGED);
			return;
		}

		String deviceToken = getIntent().getStringExtra(EXTRA_IN_DEVICE_TOKEN);
		// The displayer is created with requestCode 10 and handed to the post-execute handler,
		// which also gets the device token from the launching intent (null if it was not
		// supplied).
		transactionDisplayer = new TransactionDisplayer(this, requestCode);
		CreateTransactionRequestTask createTransactionRequestTask = new CreateTransactionRequestTask();
		DefaultCreateTransactionRequestPostExecute postExecute = new DefaultCreateTransactionRequestPostExecute();
		postExecute.setOnError(this);
		postExecute.setOnSuccess(this);
		postExecute.setmTransactionDisplayer(transactionDisplayer);
		postExecute.setDeviceToken(deviceToken);
		createTransactionRequestTask.setOnPostExecute(postExecute);
		// The task runs in the background and this method returns at once; the outcome arrives
		// later through onSuccess or onError.
		createTransactionRequestTask.execute((Void)null);
	}

	@Override
	public void onUafInitialiseFailed(int code, String response) {
		// Every initialisation failure maps to SDK_NOT_INITIALIZE; the SDK's code and response
		// text are not passed on.
		onError(Error.SDK_NOT_INITIALIZE);
	}

}
