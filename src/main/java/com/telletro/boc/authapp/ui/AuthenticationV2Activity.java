/*
 * Follows the same authentication flow as the first version, driven by FIDO SDK initialisation and
 * CreateTransactionRequestTask. Here DefaultCreateTransactionV2RequestPostExecute handles the task
 * outcome, and a FioAuthenticationResponse is returned on success. The response JSON goes back
 * Base64-encoded rather than as plain text. Results reach the caller only through onSuccess or
 * onError, each of which sets the result and finishes. transactionDisplayer links the start of the
 * transaction to onActivityResult.
 */
package com.telletro.boc.authapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioAuthenticationResponse;
import com.telletro.boc.authapp.task.CreateTransactionRequestTask;
import com.telletro.boc.authapp.task.DefaultCreateTransactionV2RequestPostExecute;
import com.telletro.boc.authapp.task.DefaultCreateTransactionV2ResponsePostExecute;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.passcode.FingerprintCapture;

import java.io.UnsupportedEncodingException;

public class AuthenticationV2Activity extends AppCompatActivity implements IUafInitialiseCallback, DefaultCreateTransactionV2ResponsePostExecute.ICreateAuthenticationV2ResponseSuccess, IOperationErrorCallback{

	private TransactionDisplayer transactionDisplayer;
	private final String version = "V2";
	public static final String EXTRA_IN_DEVICE_TOKEN = "deviceToken";

	private static final int requestCode = 10;
	private JsonMapper responseSerializer = new JsonMapper();

	@Override
	protected void onActivityResult(int i, int i1, Intent intent) {
		// transactionDisplayer must exist by now; it is created when the transaction starts or
		// when an error is reported.
		transactionDisplayer.processActivityResult(i, i1, intent);
	}

	/**
	 * Ignoring back keeps every exit on a path that sets a result.
	 */
	@Override
	public void onBackPressed() {
		// ignore back button press
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FingerprintCapture.hostActivity = this.getClass();
		FidoSdkHolder.initialise(this, this);
	}

	@Override
	public void onError(Error error) {
		Intent responseIntent = new Intent();
		// hasTransaction is false only for NO_TRANSACTION's code, and the error's code is used as
		// the result code.
		responseIntent.putExtra("hasTransaction", error == null || error.getCode() != Error.NO_TRANSACTION.getCode());
		responseIntent.putExtra("error", error);
		setResult(error.getCode(), responseIntent);
		transactionDisplayer  = new TransactionDisplayer(this, requestCode);
		finish();
	}

	@Override
	public void onSuccess(FioAuthenticationResponse result) {
		Intent responseIntent = new Intent();
		responseIntent.putExtra("hasTransaction", result != null);
		// Serialised before the null check; for a null result the JSON goes unused because onError
		// takes over.
		String json = responseSerializer.toJson(result);
		if (result != null){
			try {
				// The UTF-8 bytes are encoded URL-safe ('-' and '_' in place of '+' and '/'), with
				// no line breaks but with padding, so the JSON {} becomes e30=. If the charset
				// lookup throws, the response extra is left out but RESULT_OK is still sent.
				responseIntent.putExtra("response", Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			// A null result becomes NO_TRANSACTION with hasTransaction false.
			onError(Error.NO_TRANSACTION);
			return;
		}
		setResult(Activity.RESULT_OK, responseIntent);
		finish();
	}

	@Override
	public void onUafInitialiseComplete() {
		// Stops at the first failed check: first no stored fio key, then a changed fingerprint.
		if (AppPreferences.isBlank(AppPreferences.getFioKey())){
			onError(Error.USER_NOT_YET_REGISTER);
			return;
		}

		if (AuthAppLauncher.isFingerprintChanged(this)){
			onError(Error.FINGERPRINT_CHANGED);
			return;
		}

		// Read from the launching intent under EXTRA_IN_DEVICE_TOKEN; null if it was not supplied.
		String deviceToken = getIntent().getStringExtra(EXTRA_IN_DEVICE_TOKEN);
		transactionDisplayer = new TransactionDisplayer(this, requestCode);
		CreateTransactionRequestTask createTransactionRequestTask = new CreateTransactionRequestTask();
		DefaultCreateTransactionV2RequestPostExecute postExecute = new DefaultCreateTransactionV2RequestPostExecute();
		postExecute.setOnError(this);
		postExecute.setOnSuccess(this);
		postExecute.setmTransactionDisplayer(transactionDisplayer);
		postExecute.setDeviceToken(deviceToken);
		createTransactionRequestTask.setOnPostExecute(postExecute);
		// Runs in the background; onSuccess or onError follows when it ends.
		createTransactionRequestTask.execute((Void)null);
	}

	@Override
	public void onUafInitialiseFailed(int code, String response) {
		// The SDK's failure code and response are not forwarded; the caller sees only
		// SDK_NOT_INITIALIZE.
		onError(Error.SDK_NOT_INITIALIZE);
	}

}
