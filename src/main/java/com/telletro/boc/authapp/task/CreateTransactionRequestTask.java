/*
 * Background task that fetches a pending transaction. It wraps the key stored in AppPreferences in
 * a fidoid and calls requestTransaction on the shared auth state handler. The reply, or the Error
 * from a ServerError or CommunicationsException, is wrapped in a RelyingPartyResponse. That
 * wrapper goes to the post-execute listener on the UI thread, or the cancel listener fires instead
 * on cancellation.
 */
package com.telletro.boc.authapp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.FioTransactionRequestResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.model.fidoid;

/**
 * Has no constructor arguments or payload fields; only the listeners are configurable.
 */
public class CreateTransactionRequestTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioTransactionRequestResponse>> {
    private IRelyingPartyTaskCancelled cancelledListener;

    private IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> postExecuteListener;


    @Override
    protected RelyingPartyResponse<FioTransactionRequestResponse> doInBackground(Void... objects) {
        try {
            // The stored key is looked up on the worker thread at run time, so it reflects
            // preferences as they are when the task starts.
            FioTransactionRequestResponse response = FidoSdkHolder.getAuthStateHandler()
                    .requestTransaction(new fidoid(AppPreferences.getFioKey()));

            return new RelyingPartyResponse<>(response);
        } catch (ServerError e) {
            return new RelyingPartyResponse<>(e.getError());
        } catch (CommunicationsException e) {
            return new RelyingPartyResponse<>(e.getError());
        }
    }

    public IRelyingPartyTaskCancelled getOnCancelled() {
        return cancelledListener;
    }

    public IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> getOnPostExecute() {
        return postExecuteListener;
    }

    /**
     * Invoked instead of onPostExecute when the task was cancelled, so the two listeners are
     * mutually exclusive for one run.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (getOnCancelled() != null) {
            getOnCancelled().onCancelled();
        }
    }

    @Override
    protected void onPostExecute(RelyingPartyResponse<FioTransactionRequestResponse> response) {
        super.onPostExecute(response);

        // If no listener was set, nothing is notified.
        if (getOnPostExecute() != null) {
            getOnPostExecute().onPostExecute(response);
        }
    }

    public void setOnCancelled(IRelyingPartyTaskCancelled cancelledListener) {
        this.cancelledListener = cancelledListener;
    }

    public void setOnPostExecute(IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> postExecuteListener) {
        this.postExecuteListener = postExecuteListener;
    }


}
