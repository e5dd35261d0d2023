/*
 * Sends a soft-token authentication response to the server off the main thread through the auth
 * state handler held by FidoSdkHolder. It wraps the outcome in a RelyingPartyResponse that carries
 * either the result or the error taken from a ServerError or CommunicationsException. The caller
 * sets the payload through the constructor or the setter, sets optional listeners, then executes
 * the task. On the UI thread the response goes to the post-execute listener, or the cancel
 * listener runs if the task was cancelled.
 */
package com.telletro.boc.sotp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IRelyingPartyTaskCancelled;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponse;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponseResponse;

public class CreateAuthenticationResponseTask extends AsyncTask<Void, Void, RelyingPartyResponse<SoftTokenAuthenticationResponseResponse>> {

	private IRelyingPartyTaskCancelled cancelledListener;
	/**
	 * doInBackground reads this when it runs, so a value set after that point is not sent in this
	 * run.
	 */
	private SoftTokenAuthenticationResponse authenticationResponse;
	private IRelyingPartyTaskPostExecute<SoftTokenAuthenticationResponseResponse> postExecuteListener;

	public CreateAuthenticationResponseTask(final SoftTokenAuthenticationResponse authenticationResponse) {
		this.authenticationResponse = authenticationResponse;
	}

	@Override
	protected RelyingPartyResponse<SoftTokenAuthenticationResponseResponse> doInBackground(final Void... params) {

		// Only these two failure types become error responses, with the error object taken from
		// the exception, so the listener sees one response type for both success and failure.
		try {

			SoftTokenAuthenticationResponseResponse result = FidoSdkHolder.getAuthStateHandler().authenticateSoftToken(
					authenticationResponse);
			return new RelyingPartyResponse<>(result);

		} catch (ServerError e) {

			return new RelyingPartyResponse<>(e.getError());

		} catch (CommunicationsException ex) {

			return new RelyingPartyResponse<>(ex.getError());
		}
	}

	public SoftTokenAuthenticationResponse getAuthenticationResponse() {

		return authenticationResponse;
	}

	public IRelyingPartyTaskCancelled getOnCancelled() {

		return cancelledListener;
	}

	public IRelyingPartyTaskPostExecute<SoftTokenAuthenticationResponseResponse> getOnPostExecute() {

		return postExecuteListener;
	}

	@Override
	protected void onCancelled() {

		// AsyncTask calls this on the UI thread in place of onPostExecute after cancel(), so a
		// cancelled task never reaches the post-execute listener.
		super.onCancelled();

		if (getOnCancelled() != null) {

			getOnCancelled().onCancelled();
		}
	}

	@Override
	protected void onPostExecute(final RelyingPartyResponse<SoftTokenAuthenticationResponseResponse> response) {

		super.onPostExecute(response);

		// With no listener set, the response is dropped, because nothing else here consumes it.
		if (getOnPostExecute() != null) {

			getOnPostExecute().onPostExecute(response);
		}
	}

	public void setAuthenticationResponse(final SoftTokenAuthenticationResponse authenticationResponse) {

		this.authenticationResponse = authenticationResponse;
	}

	public void setOnCancelled(final IRelyingPartyTaskCancelled listener) {

		this.cancelledListener = listener;
	}

	public void setOnPostExecute(final IRelyingPartyTaskPostExecute<SoftTokenAuthenticationResponseResponse> listener) {

		this.postExecuteListener = listener;
	}
}
