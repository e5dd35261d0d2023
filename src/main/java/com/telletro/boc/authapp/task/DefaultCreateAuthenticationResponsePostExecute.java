/*
 * Post-execute listener for CreateAuthenticationResponseTask. It reports the server's FIDO
 * authentication result back to the FIDO SDK through notifyUafResult, then routes the outcome to
 * the error callback or the success callback. Failures from the task, a missing response and any
 * server code other than 1200 all go to onError. Only a response with code 1200 reaches onSuccess.
 */
package com.telletro.boc.authapp.task;

import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioAuthenticationResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;

public class DefaultCreateAuthenticationResponsePostExecute implements IRelyingPartyTaskPostExecute<FioAuthenticationResponseResponse> {

    /**
     * Receives the full server reply when authentication succeeded.
     */
    public interface ICreateAuthenticationResponseSuccess {
        void onSuccess(FioAuthenticationResponseResponse fioResponse);
    }

    private static final String resultCodeTag = "D409#0101";

    private ICreateAuthenticationResponseSuccess onSuccess;

    private IOperationErrorCallback onError;


    public IOperationErrorCallback getOnError() {
        return onError;
    }

    public ICreateAuthenticationResponseSuccess getOnSuccess() {
        return onSuccess;
    }

    @Override
    public void onPostExecute(RelyingPartyResponse<FioAuthenticationResponseResponse> response) {
        // A failed task result normally carries no response, because the error constructor leaves
        // it null. The notify step below only runs if a response was also set through setResponse.
        if (!response.isSuccessful()) {

            if (response.getResponse() != null) {
                // Passes the fixed status 1500 rather than the server's code, since this is the
                // failure branch.
                FidoSdkHolder.getFidoSdk().notifyUafResult(response.getResponse().getFidoBioAuthenticationResponse(), (short) 1500);
            }

            if (getOnError() != null) {

                getOnError().onError(response.getError());
            }

            return;
        }

        FioAuthenticationResponseResponse responseResponse = response.getResponse();

        // A successful result with a null response, as the response constructor allows, is
        // reported as SERVER_RESPONSE_NOT_FOUND (802).
        if (responseResponse == null) {
            if (getOnError() != null) {
                getOnError().onError(Error.SERVER_RESPONSE_NOT_FOUND);
            }
            return;
        }


        // The SDK is notified with the server's own code before that code is checked, so it is
        // told about both accepted and rejected results.
        FidoSdkHolder.getFidoSdk().notifyUafResult(responseResponse.getFidoBioAuthenticationResponse(), responseResponse.getFidoBioResponseCode().shortValue());

        int fidoBioResponseCode = responseResponse.getFidoBioResponseCode().intValue();

        // Only 1200 counts as success. Any other value, for example 1201 with message "m", is
        // passed to onError as new Error(1201, "m").
        if (fidoBioResponseCode != 1200) {
            if (getOnError() != null) {
                getOnError().onError(new Error(fidoBioResponseCode, responseResponse.getFidoBioResponseMsg()));
            }

            return;
        }

        if (getOnSuccess() != null) {
            getOnSuccess().onSuccess(responseResponse);
        }
    }


    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    public void setOnSuccess(ICreateAuthenticationResponseSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }
}
