/*
 * On a background thread, asks the server to begin soft-token pre-registration for the key kept in
 * AppPreferences, using the auth state handler's preRegisterSoftToken. The result, or the error
 * from a ServerError or CommunicationsException, is wrapped in a RelyingPartyResponse. That
 * response goes on the UI thread to the post-execute listener, and a cancelled task calls the
 * cancel listener instead. Callers construct the task with no arguments, set listeners, then
 * execute it.
 */
package com.telletro.boc.sotp.task;

import android.os.AsyncTask;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.model.fidoid;
import com.telletro.boc.authapp.task.IRelyingPartyTaskCancelled;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;
import com.telletro.boc.sotp.model.SoftTokenPreRegRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenRegRequest;

public class CreatePreRegistrationRequestTask extends AsyncTask<Void, Void, RelyingPartyResponse<SoftTokenPreRegRequestResponse>> {

    private IRelyingPartyTaskCancelled cancelledListener;
    private SoftTokenRegRequest preRegistrationRequest;
    private IRelyingPartyTaskPostExecute<SoftTokenPreRegRequestResponse> postExecuteListener;

    @Override
    protected RelyingPartyResponse<SoftTokenPreRegRequestResponse> doInBackground(final Void... params) {

        try {

            // The stored key is wrapped in a fidoid at run time, so the key in preferences when
            // the worker starts is the one sent.
            fidoid fidokey = new fidoid(AppPreferences.getFioKey());


            SoftTokenPreRegRequestResponse result = FidoSdkHolder.getAuthStateHandler().preRegisterSoftToken(fidokey);
            return new RelyingPartyResponse<>(result);

        } catch (ServerError e) {

            // The error is taken from the exception, so both failure kinds reach the listener as
            // an ordinary response and not as a thrown exception.
            return new RelyingPartyResponse<>(e.getError());

        } catch (CommunicationsException ex) {

            return new RelyingPartyResponse<>(ex.getError());
        }
    }

    public IRelyingPartyTaskCancelled getOnCancelled() {

        return cancelledListener;
    }

    public IRelyingPartyTaskPostExecute<SoftTokenPreRegRequestResponse> getOnPostExecute() {

        return postExecuteListener;
    }

    @Override
    protected void onCancelled() {

        super.onCancelled();

        // AsyncTask calls this on the UI thread in place of onPostExecute after cancel(); the
        // listener is optional.
        if (getOnCancelled() != null) {

            getOnCancelled().onCancelled();
        }
    }

    @Override
    protected void onPostExecute(final RelyingPartyResponse<SoftTokenPreRegRequestResponse> response) {

        super.onPostExecute(response);

        // With no listener, the response is dropped.
        if (getOnPostExecute() != null) {

            getOnPostExecute().onPostExecute(response);
        }
    }

    public void setOnCancelled(final IRelyingPartyTaskCancelled listener) {

        this.cancelledListener = listener;
    }

    public void setOnPostExecute(final IRelyingPartyTaskPostExecute<SoftTokenPreRegRequestResponse> listener) {

        this.postExecuteListener = listener;
    }
}
