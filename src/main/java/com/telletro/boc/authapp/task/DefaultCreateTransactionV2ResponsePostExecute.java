/*
 * Runs the second leg. It reads the server's verdict on the silent signature and reports that
 * verdict to the FIDO SDK. When the verdict is accepted, it starts a second SDK authentication
 * limited to the fingerprint AAIDs. The setters must run before onPostExecute, since the device
 * token and success callback are read when the SDK finishes and the displayer is read when the SDK
 * asks to show the transaction. It sends nothing to the server itself.
 */
package com.telletro.boc.authapp.task;

import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioAuthenticationResponse;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;

/**
 * Handles the server's reply to a FIO transaction response: reports the confirmation to the SDK,
 * then, on code 1200, runs the fingerprint authentication the server asks for and hands the signed
 * result to the success callback as a FioAuthenticationResponse.
 */
public class DefaultCreateTransactionV2ResponsePostExecute implements IRelyingPartyTaskPostExecute<FioTransactionResponseResponse> {

    /**
     * Receives the built FioAuthenticationResponse; DefaultCreateTransactionV2RequestPostExecute
     * also calls this type with null when there is no transaction.
     */
    public interface ICreateAuthenticationV2ResponseSuccess {
        void onSuccess(FioAuthenticationResponse result);
    }

    /**
     * AAIDs allowed for the fingerprint step, compared ignoring case and kept separate from the
     * silent step's list.
     */
    private static final String[] fingerprintAaids = {"D409#0101", "D409#0102"};

    private String deviceToken;
    private IOperationErrorCallback onError;
    private ICreateAuthenticationV2ResponseSuccess onSuccess;
    private TransactionDisplayer transactionDisplayer;

    @Override
    public void onPostExecute(RelyingPartyResponse<FioTransactionResponseResponse> result) {
        if (!result.isSuccessful()) {
            // Even a failed call reports any returned response body to the SDK, with a fixed
            // status of 1500, before the error callback runs.
            if (result.getResponse() != null) {
                FidoSdkHolder.getFidoSdk().notifyUafResult(result.getResponse().getFidoAuthenticationResponse(), (short) 1500);
            }
            if (onError != null) onError.onError(result.getError());
            return;
        }
        final FioTransactionResponseResponse response = result.getResponse();
        if (response == null) {
            if (onError != null) onError.onError(Error.SERVER_RESPONSE_NOT_FOUND);
            return;
        }
        // The SDK is told the server's code before the code is checked, so it learns of rejections
        // as well as acceptance.
        FidoSdkHolder.getFidoSdk().notifyUafResult(response.getFidoAuthenticationResponse(), response.getFidoResponseCode().shortValue());
        // Any code other than 1200 ends the flow with the server's code and message; for example,
        // code 1401 with message m becomes new Error(1401, m).
        if (response.getFidoResponseCode() != 1200) {
            if (onError != null) onError.onError(new Error(response.getFidoResponseCode(), response.getFidoResponseMsg()));
            return;
        }
        // Both the fingerprint request and its id are needed, the id to tag the signed result; if
        // either is missing, the flow reports SERVER_RESPONSE_NOT_FOUND.
        if (response.getFidoBioAuthenticationRequest() == null || response.getBioTransactionRequestId() == null) {
            if (onError != null) onError.onError(Error.SERVER_RESPONSE_NOT_FOUND);
            return;
        }
        FidoSdkHolder.getFidoSdk().authenticate(response.getFidoBioAuthenticationRequest(), new IUafAuthenticationCallback() {
            @Override
            public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback accountCallback) {
                // Uses the same stored-key account rule as the silent step.
                DefaultCreateTransactionRequestPostExecute.chooseFioAccount(accounts, accountCallback);
            }

            @Override
            public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
                // Unlike the silent step, this loop skips null groups. The first
                // single-authenticator group with a fingerprint AAID wins; for example, [[S],
                // [F]], where S has "D409#0601" and F has "D409#0101", completes with [[F]].
                if (authenticators != null) for (Authenticator[] ats : authenticators) {
                    if (ats != null && ats.length == 1) {
                        for (String aaid : fingerprintAaids) {
                            if (aaid.equalsIgnoreCase(ats[0].getAaid())) {
                                callback.onChooseAuthenticatorComplete(new Authenticator[][] {ats});
                                return;
                            }
                        }
                    }
                }
                callback.onChooseAuthenticatorFailed("No Authenticators Available");
            }

            @Override
            public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
                // Delegates to the displayer given through setmTransactionDisplayer, which must be
                // set before the SDK asks.
                transactionDisplayer.displayTransaction(transaction, callback);
            }

            @Override
            public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
            }

            @Override
            public void onUafAuthenticationComplete(String fidoBioAuthenticationResponse) {
                // When AuthAppLauncher.isFingerprintChanged reports true, the signed response is
                // discarded and FINGERPRINT_CHANGED is reported instead of calling onSuccess.
                if (AuthAppLauncher.isFingerprintChanged(FidoSdkHolder.getContext())) {
                    if (onError != null) onError.onError(Error.FINGERPRINT_CHANGED);
                    return;
                }
                // The id attached here comes from this server reply's bioTransactionRequestId, not
                // from the earlier transaction request id.
                FioAuthenticationResponse authenticationResponse = new FioAuthenticationResponse();
                authenticationResponse.setDeviceToken(deviceToken);
                authenticationResponse.setBioAuthenticationRequestId(response.getBioTransactionRequestId());
                authenticationResponse.setFidoBioAuthenticationResponse(fidoBioAuthenticationResponse);
                if (onSuccess != null) onSuccess.onSuccess(authenticationResponse);
            }

            @Override
            public void onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {
                if (onError != null) onError.onError(new Error(error.getCode(), error.getMessage()));
            }
        });
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    public void setOnSuccess(ICreateAuthenticationV2ResponseSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void setmTransactionDisplayer(TransactionDisplayer transactionDisplayer) {
        this.transactionDisplayer = transactionDisplayer;
    }
}
