/*
 * Returns the stored fio key together with its registration and last-view dates. When both dates
 * are blank, it fetches the registration info from the server on an AsyncTask and stores the
 * fetched registration date as both dates. In that case the answer comes from onPostExecute;
 * otherwise it is sent straight away from the stored values. Every answer goes through
 * returnResult or onError, each of which sets the result and finishes.
 */
package com.telletro.boc.authapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.HttpApiClient;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.fidoid;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.model.SoftTokenRegistrationInfoResponse;

public class GetFioKeyActivity extends AppCompatActivity implements IOperationErrorCallback{
	@Override
	public void onBackPressed() {
		// ignore back button press
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is set only when the holder has none, so one set earlier is kept.
		if (FidoSdkHolder.getContext() == null){
			FidoSdkHolder.setContext(this);
		}
		final String fioKey = AppPreferences.getFioKey();
		if (AppPreferences.isBlank(fioKey)){
			onError(Error.USER_NOT_YET_REGISTER);
			return;
		}

		// Both dates are stored per fio key.
		final String registrationDate = AppPreferences.getRegistrationDate(fioKey);
		final String lastViewDate = AppPreferences.getLastViewDate(fioKey);

		// The server is asked only when both dates are blank; if just one is blank, the stored
		// values are returned as they are, the blank one included.
		if (AppPreferences.isBlank(registrationDate) && AppPreferences.isBlank(lastViewDate)){

			{
				// The result is delivered once the background request returns.
				new AsyncTask<Void, Void, SoftTokenRegistrationInfoResponse> () {
					@Override
					protected SoftTokenRegistrationInfoResponse doInBackground(Void... voids) {
						try {
							HttpApiClient client = new HttpApiClient(GetFioKeyActivity.this);
							fidoid fid = new fidoid(fioKey);
							return client.getRegistrationInfo(fid);
						} catch (CommunicationsException e) {
							e.printStackTrace();
						} catch (ServerError serverError) {
							serverError.printStackTrace();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						// Communication, server and other errors yield null, which leaves both dates
						// blank.
						return null;
					}

					@Override
					protected void onPostExecute(SoftTokenRegistrationInfoResponse fetchRegistrationInfo) {
						if (fetchRegistrationInfo != null){
							String fetchedDate = fetchRegistrationInfo.getRegistrationDate();
							// store it locally and not request registration info again
							AppPreferences.setRegistrationDate(fetchedDate, fioKey);
							AppPreferences.setLastViewDate(fioKey, fetchedDate);
							// The fetched date fills both registrationDate and lastViewDate in the
							// answer, and once stored it makes the next call skip the request.
							returnResult(fioKey, fetchedDate, fetchedDate);
						} else {
							// After a failed fetch the caller still gets RESULT_OK, with the blank
							// dates read earlier.
							returnResult(fioKey, registrationDate, lastViewDate);
						}
					}
				}.execute();
			}
			// Returning here leaves the answer to onPostExecute, so the stored-value answer below
			// is not also sent.
			return;
		}
		returnResult(fioKey, registrationDate, lastViewDate);
	}

	/**
	 * Always reports RESULT_OK; the dates may be blank or null.
	 */
	private void returnResult(String fioKey, String registrationDate, String lastViewDate) {
		Intent responseIntent = new Intent();
		responseIntent.putExtra("response", fioKey);
		responseIntent.putExtra("registrationDate", registrationDate);
		responseIntent.putExtra("lastViewDate", lastViewDate);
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
