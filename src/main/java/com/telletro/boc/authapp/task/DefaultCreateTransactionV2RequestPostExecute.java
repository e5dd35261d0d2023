package com.telletro.boc.authapp.task;

import com.telletro.boc.authapp.model.FioAuthenticationResponse;

/**
 * The V2 flow: the same steps as DefaultCreateTransactionRequestPostExecute, but the signed
 * fingerprint response is handed to the caller instead of being sent, so the web page can pass it
 * to its server.
 */
public class DefaultCreateTransactionV2RequestPostExecute extends DefaultCreateTransactionRequestPostExecute {

    private DefaultCreateTransactionV2ResponsePostExecute.ICreateAuthenticationV2ResponseSuccess onV2Success;

    public void setOnSuccess(DefaultCreateTransactionV2ResponsePostExecute.ICreateAuthenticationV2ResponseSuccess onSuccess) {
        this.onV2Success = onSuccess;
    }

    @Override
    protected void onAuthenticationResponse(FioAuthenticationResponse authenticationResponse) {
        if (onV2Success != null) onV2Success.onSuccess(authenticationResponse);
    }

    @Override
    protected void onNoTransaction() {
        if (onV2Success != null) onV2Success.onSuccess(null);
    }
}
