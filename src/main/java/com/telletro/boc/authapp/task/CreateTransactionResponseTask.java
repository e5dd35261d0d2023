/*
 * Background task that sends a FioTransactionResponse through confirmTransaction on the shared
 * auth state handler. The server reply, or the Error from a ServerError or
 * CommunicationsException, is wrapped in a RelyingPartyResponse. That wrapper is delivered on the
 * UI thread to the post-execute listener. A cancelled run goes to the cancel listener instead. The
 * payload and listeners are read only when the task runs or finishes, so configure them before
 * calling execute.
 */
package com.telletro.boc.authapp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.FioTransactionResponse;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;

public class CreateTransactionResponseTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioTransactionResponseResponse>> {
    /**
     * Confirmation payload read in doInBackground. It can be replaced through the setter, but only
     * a value set before execute is sure to be the one sent.
     */
    private FioTransactionResponse transactionResponse;

    private IRelyingPartyTaskCancelled cancelledListener;

    private IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> postExecuteListener;

    public CreateTransactionResponseTask(FioTransactionResponse response) {
        this.transactionResponse = response;
    }

    @Override
    protected RelyingPartyResponse<FioTransactionResponseResponse> doInBackground(Void... objects) {
        try {

            FioTransactionResponseResponse response = FidoSdkHolder.getAuthStateHandler()
                    .confirmTransaction(transactionResponse);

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

    public FioTransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    /**
     * Runs instead of onPostExecute after cancellation, so only one listener is told about a run.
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

        // An unset listener means the result goes nowhere.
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

    public void setTransactionResponse(FioTransactionResponse transactionResponse) {
        this.transactionResponse = transactionResponse;
    }
}
