/*
 * Sends a FioTransactionResponse to the server off the UI thread with the auth state handler's
 * submitTransactionResponse. It turns the outcome into a RelyingPartyResponse holding either the
 * FioTransactionResponseResponse or the error taken from a ServerError or CommunicationsException.
 * The payload comes from the constructor and can be replaced with the setter. The listeners are
 * read only when AsyncTask calls back on the UI thread.
 */
package com.telletro.boc.sotp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.FioTransactionResponse;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IRelyingPartyTaskCancelled;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;

public class CreateTransactionResponseTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioTransactionResponseResponse>> {

	private IRelyingPartyTaskCancelled cancelledListener;
	private IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> postExecuteListener;
	/**
	 * doInBackground reads this when it runs, so setTransactionResponse changes what is sent only
	 * if it is called before the worker starts.
	 */
	private FioTransactionResponse transactionResponse;

	public CreateTransactionResponseTask(final FioTransactionResponse transactionResponse) {
		this.transactionResponse = transactionResponse;
	}

	@Override
	protected RelyingPartyResponse<FioTransactionResponseResponse> doInBackground(final Void... params) {

		try {

			// A synchronous call on the worker thread whose return value becomes the success
			// payload.
			FioTransactionResponseResponse result = FidoSdkHolder.getAuthStateHandler().submitTransactionResponse(
					transactionResponse);
			return new RelyingPartyResponse<>(result);

		} catch (ServerError e) {

			// Both caught exception types supply their own error object, so the listener receives
			// an error response instead of an exception.
			return new RelyingPartyResponse<>(e.getError());

		} catch (CommunicationsException ex) {

			return new RelyingPartyResponse<>(ex.getError());
		}
	}

	public IRelyingPartyTaskCancelled getOnCancelled() {

		return cancelledListener;
	}

	public IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> getOnPostExecute() {

		return postExecuteListener;
	}

	public FioTransactionResponse getTransactionResponse() {

		return transactionResponse;
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();

		// This is reached only through cancel(), after which AsyncTask skips onPostExecute, so at
		// most one of the two listeners fires for a run.
		if (getOnCancelled() != null) {

			getOnCancelled().onCancelled();
		}
	}

	@Override
	protected void onPostExecute(final RelyingPartyResponse<FioTransactionResponseResponse> response) {

		super.onPostExecute(response);

		if (getOnPostExecute() != null) {

			getOnPostExecute().onPostExecute(response);
		}
	}

	public void setOnCancelled(final IRelyingPartyTaskCancelled listener) {

		this.cancelledListener = listener;
	}

	public void setOnPostExecute(final IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> listener) {

		this.postExecuteListener = listener;
	}

	/**
	 * A payload changed after the worker has read it has no effect on the current run.
	 */
	public void setTransactionResponse(final FioTransactionResponse transactionResponse) {

		this.transactionResponse = transactionResponse;
	}
}
