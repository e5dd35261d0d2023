/*
 * Turns the relying party's answer to a pre-registration call into exactly one callback, or none
 * when that callback is unset. A failed response passes its own error on, and a successful
 * response with no body passes SERVER_RESPONSE_NOT_FOUND. Otherwise the request object handed in
 * through setSoftTokenRegRequest gets the returned FIO id and goes to the success listener. The
 * three setters must run before onPostExecute, and either callback may be left null, in which case
 * that outcome is dropped.
 */
package com.telletro.boc.sotp.task;

import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;
import com.telletro.boc.sotp.model.SoftTokenPreRegRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenRegRequest;

/**
 * Handles the server's reply to a pre-registration request: on success the prepared registration
 * request goes to the success callback with the FIO id the server holds, otherwise the error goes
 * to the error callback.
 */
public class DefaultCreatePreRegistrationRequestPostExecute implements IRelyingPartyTaskPostExecute<SoftTokenPreRegRequestResponse> {

    public interface ICreateAuthenticationResponseSuccess {
        void onSuccess(SoftTokenRegRequest request);
    }

    private IOperationErrorCallback onError;
    private ICreateAuthenticationResponseSuccess onSuccess;
    /**
     * Caller-owned request that is changed in place and handed back; it must be set before a
     * successful reply whose FIO id is not null.
     */
    private SoftTokenRegRequest softTokenRegRequest;

    @Override
    public void onPostExecute(RelyingPartyResponse<SoftTokenPreRegRequestResponse> response) {
        if (!response.isSuccessful()) {
            if (onError != null) onError.onError(response.getError());
            return;
        }
        SoftTokenPreRegRequestResponse preRegResponse = response.getResponse();
        if (preRegResponse == null) {
            if (onError != null) onError.onError(Error.SERVER_RESPONSE_NOT_FOUND);
            return;
        }
        // A null FIO id leaves any id already on the request unchanged.
        if (preRegResponse.getFioId() != null) {
            softTokenRegRequest.setFioId(preRegResponse.getFioId());
        }
        if (onSuccess != null) onSuccess.onSuccess(softTokenRegRequest);
    }

    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    public void setOnSuccess(ICreateAuthenticationResponseSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void setSoftTokenRegRequest(SoftTokenRegRequest softTokenRegRequest) {
        this.softTokenRegRequest = softTokenRegRequest;
    }
}
