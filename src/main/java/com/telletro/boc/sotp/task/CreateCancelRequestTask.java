/*
 * Runs a background request that builds a fidoid from the key stored in AppPreferences and passes
 * it to the auth state handler's submitTransaction call. The wrapped result or error is then
 * handed to an optional listener on the UI thread. The task takes no constructor input, so all its
 * input comes from stored preferences at the moment doInBackground runs. Cancellation goes to the
 * cancel listener instead of the post-execute one.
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

public class CreateCancelRequestTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioTransactionRequestResponse>> {

	private IRelyingPartyTaskCancelled cancelledListener;
	private IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> postExecuteListener;

	@Override
	protected RelyingPartyResponse<FioTransactionRequestResponse> doInBackground(final Void... params) {

		try {

			// The key is read from preferences here on the worker thread, so the value current
			// when the task runs is used, not the value at construction.
			fidoid fidokey = new fidoid(AppPreferences.getFioKey());

			FioTransactionRequestResponse result = FidoSdkHolder.getAuthStateHandler().submitTransaction(
					fidokey);
			return new RelyingPartyResponse<>(result);

		} catch (ServerError e) {

			// ServerError and CommunicationsException both become an error-carrying response
			// instead of propagating, so the listener handles failures through the same callback
			// as success.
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

		// The listener is optional; when it is absent, cancellation has no further effect here.
		if (getOnCancelled() != null) {

			getOnCancelled().onCancelled();
		}
	}

	@Override
	protected void onPostExecute(final RelyingPartyResponse<FioTransactionRequestResponse> response) {

		super.onPostExecute(response);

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
