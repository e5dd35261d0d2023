/*
 * Submits a FioCancelResponse to the server in the background through the auth state handler's
 * submitCancel call. It delivers a RelyingPartyResponse holding either the
 * FioTransactionResponseResponse or the error from a caught ServerError or
 * CommunicationsException. The cancel payload is fixed at construction. The listeners are set
 * afterwards and read only when AsyncTask calls back on the UI thread, so they can be set any time
 * before the task finishes.
 */
package com.telletro.boc.sotp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.FioCancelResponse;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IRelyingPartyTaskCancelled;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;

public class CreateCancelResponseTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioTransactionResponseResponse>> {
	/**
	 * Only the constructor assigns this and the class has no setter, so it is always the value
	 * passed in.
	 */
	private FioCancelResponse cancelResponse;
	private IRelyingPartyTaskCancelled cancelledListener;
	private IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> postExecuteListener;

	public CreateCancelResponseTask(final FioCancelResponse cancelResponse) {
		this.cancelResponse = cancelResponse;
	}

	@Override
	protected RelyingPartyResponse<FioTransactionResponseResponse> doInBackground(final Void... params) {

		try {

			// This runs synchronously on the AsyncTask worker thread, which keeps the server round
			// trip off the UI thread.
			FioTransactionResponseResponse result = FidoSdkHolder.getAuthStateHandler()
					.submitCancel(cancelResponse);
			return new RelyingPartyResponse<>(result);

		} catch (ServerError e) {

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

	@Override
	protected void onCancelled() {

		super.onCancelled();

		if (getOnCancelled() != null) {

			getOnCancelled().onCancelled();
		}
	}

	@Override
	protected void onPostExecute(final RelyingPartyResponse<FioTransactionResponseResponse> response) {

		// The listener runs after the base class hook; if none is set, the response is discarded.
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
}
