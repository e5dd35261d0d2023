/*
 * Background task that sends a FioAuthenticationResponse to the server through the shared auth
 * state handler held by FidoSdkHolder. The outcome comes back as a RelyingPartyResponse: either
 * the server reply, or the Error taken from a ServerError or CommunicationsException. AsyncTask
 * then delivers it on the UI thread to the optional post-execute listener, or calls the cancel
 * listener if the task was cancelled. Both listeners are read only when those callbacks run, so
 * set them before calling execute.
 */
package com.telletro.boc.authapp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.FioAuthenticationResponse;
import com.telletro.boc.authapp.model.FioAuthenticationResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;

public class CreateAuthenticationResponseTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioAuthenticationResponseResponse>> {
    /**
     * Request payload read on the background thread in doInBackground; set it before execute.
     */
    private FioAuthenticationResponse authenticationResponse;

    private IRelyingPartyTaskCancelled cancelledListener;

    private IRelyingPartyTaskPostExecute<FioAuthenticationResponseResponse> postExecuteListener;

    public CreateAuthenticationResponseTask(FioAuthenticationResponse authenticationResponse) {
        this.authenticationResponse = authenticationResponse;
    }

    @Override
    protected RelyingPartyResponse<FioAuthenticationResponseResponse> doInBackground(Void... objects) {
        try {
            FioAuthenticationResponseResponse response = FidoSdkHolder.getAuthStateHandler()
                    .authenticate(authenticationResponse);
            return new RelyingPartyResponse<>(response);
        } catch (ServerError e) {
            return new RelyingPartyResponse<>(e.getError());
        } catch (CommunicationsException e) {
            return new RelyingPartyResponse<>(e.getError());
        }
    }

    public FioAuthenticationResponse getAuthenticationResponse() {
        return authenticationResponse;
    }

    public IRelyingPartyTaskCancelled getOnCancelled() {
        return cancelledListener;
    }

    public IRelyingPartyTaskPostExecute<FioAuthenticationResponseResponse> getOnPostExecute() {
        return postExecuteListener;
    }

    /**
     * When the task is cancelled, AsyncTask calls this in place of onPostExecute, so only one of
     * the two listeners fires for a given run.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (getOnCancelled() != null) {
            getOnCancelled().onCancelled();
        }
    }

    @Override
    protected void onPostExecute(RelyingPartyResponse<FioAuthenticationResponseResponse> response) {
        super.onPostExecute(response);

        // The listener is optional; with none set, the result is discarded.
        if (getOnPostExecute() != null) {
            getOnPostExecute().onPostExecute(response);
        }
    }

    public void setAuthenticationResponse(FioAuthenticationResponse authenticationResponse) {
        this.authenticationResponse = authenticationResponse;
    }

    public void setOnCancelled(IRelyingPartyTaskCancelled cancelledListener) {
        this.cancelledListener = cancelledListener;
    }

    public void setOnPostExecute(IRelyingPartyTaskPostExecute<FioAuthenticationResponseResponse> postExecuteListener) {
        this.postExecuteListener = postExecuteListener;
    }
}
