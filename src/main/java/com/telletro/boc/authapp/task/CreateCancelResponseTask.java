/*
 * Background task that submits a FioCancelResponse through cancelTransaction on the shared auth
 * state handler. It returns the server reply, or the Error from a ServerError or
 * CommunicationsException, inside a RelyingPartyResponse. AsyncTask hands that result on the UI
 * thread to the post-execute listener. If the task is cancelled, AsyncTask calls the cancel
 * listener instead. Listeners are looked up only in those callbacks, so set them before calling
 * execute.
 */
package com.telletro.boc.authapp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.FioCancelResponse;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;

public class CreateCancelResponseTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioTransactionResponseResponse>> {
    /**
     * Fixed at construction; the class has no setter for it, so each cancel payload needs a new
     * task instance.
     */
    private FioCancelResponse cancelResponse;

    private IRelyingPartyTaskCancelled cancelledListener;

    private IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> postExecuteListener;

    public CreateCancelResponseTask(FioCancelResponse cancelResponse) {
        this.cancelResponse = cancelResponse;
    }

    @Override
    protected RelyingPartyResponse<FioTransactionResponseResponse> doInBackground(Void... objects) {
        try {

            FioTransactionResponseResponse response = FidoSdkHolder.getAuthStateHandler()
                    .cancelTransaction(cancelResponse);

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

    public IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> getOnPostExecute() {
        return postExecuteListener;
    }

    /**
     * AsyncTask routes here instead of onPostExecute once the task is cancelled, so at most one
     * listener fires.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (getOnCancelled() != null) {
            getOnCancelled().onCancelled();
        }
    }

    @Override
    protected void onPostExecute(RelyingPartyResponse<FioTransactionResponseResponse> response) {
        super.onPostExecute(response);

        // A missing listener means the result is ignored.
        if (getOnPostExecute() != null) {
            getOnPostExecute().onPostExecute(response);
        }
    }

    public void setOnCancelled(IRelyingPartyTaskCancelled cancelledListener) {
        this.cancelledListener = cancelledListener;
    }

    public void setOnPostExecute(IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> postExecuteListener) {
        this.postExecuteListener = postExecuteListener;
    }
}
