/*
 * Requests a transaction from the server for the key saved in AppPreferences. doInBackground wraps
 * that key in a fidoid, calls submitTransaction on the auth state handler, and packs the
 * FioTransactionRequestResponse or the caught server or communications error into a
 * RelyingPartyResponse. AsyncTask then passes that response to the optional post-execute listener
 * on the UI thread, or calls the optional cancel listener if the task was cancelled.
 */
package com.telletro.boc.sotp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.FioTransactionRequestResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.model.fidoid;
import com.telletro.boc.authapp.task.IRelyingPartyTaskCancelled;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;

public class CreateTransactionRequestTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioTransactionRequestResponse>> {

	private IRelyingPartyTaskCancelled cancelledListener;
	private IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> postExecuteListener;

	@Override
	protected RelyingPartyResponse<FioTransactionRequestResponse> doInBackground(final Void... params) {

		try {

			// The key is read when the worker runs, since no input is captured at construction.
			fidoid fidokey = new fidoid(AppPreferences.getFioKey());

			FioTransactionRequestResponse result = FidoSdkHolder.getAuthStateHandler().submitTransaction(
					fidokey);
			return new RelyingPartyResponse<>(result);

		} catch (ServerError e) {

			// Failures are returned, not thrown, so the UI-thread callback is the one place that
			// sees both outcomes.
			return new RelyingPartyResponse<>(e.getError());

		} catch (CommunicationsException ex) {

			return new RelyingPartyResponse<>(ex.getError());
		}
	}

	public IRelyingPartyTaskCancelled getOnCancelled() {

		return cancelledListener;
	}

	public IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> getOnPostExecute() {

		return postExecuteListener;
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();

		if (getOnCancelled() != null) {

			getOnCancelled().onCancelled();
		}
	}

	@Override
	protected void onPostExecute(final RelyingPartyResponse<FioTransactionRequestResponse> response) {

		super.onPostExecute(response);

		// This is skipped when no listener was set.
		if (getOnPostExecute() != null) {

			getOnPostExecute().onPostExecute(response);
		}
	}

	public void setOnCancelled(final IRelyingPartyTaskCancelled listener) {

		this.cancelledListener = listener;
	}

	public void setOnPostExecute(final IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> listener) {

		this.postExecuteListener = listener;
	}
}
