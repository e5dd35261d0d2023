/*
 * Runs the first leg of a transaction approval and chains the later legs by building their
 * post-executors and tasks itself. The setters for the device token, error callback, success
 * callback and displayer must run before onPostExecute, because they are read later, when the SDK
 * reports completion, and are copied into DefaultCreateTransactionV2ResponsePostExecute.
 * onAuthenticationResponse and onNoTransaction are protected hooks, which the V2 request subclass
 * overrides to hand results to its own callback. Failures this class reports itself go to the
 * error callback when one is set and are otherwise dropped.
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
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioAuthenticationResponse;
import com.telletro.boc.authapp.model.FioTransactionRequestResponse;
import com.telletro.boc.authapp.model.FioTransactionResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;

/**
 * Handles the server's FIO transaction-request reply: signs it with the silent authenticator,
 * posts the result through CreateTransactionResponseTask, lets DefaultCreateTransactionV2ResponsePostExecute
 * run the fingerprint step on the server's follow-up request, and sends that fingerprint response
 * through CreateAuthenticationResponseTask. An empty request means there is no transaction and is
 * reported as success with null.
 */
public class DefaultCreateTransactionRequestPostExecute implements IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> {

    /**
     * AAIDs accepted for this silent step, compared ignoring case; a group is chosen only if it
     * holds exactly one authenticator with one of these AAIDs.
     */
    private static final String[] allowedAaids = {"D409#0601", "D409#0602"};

    private String deviceToken;
    private IOperationErrorCallback onError;
    /**
     * Typed to DefaultCreateAuthenticationResponsePostExecute's callback because the final verdict
     * comes from that post-executor; onNoTransaction also calls it with null.
     */
    private DefaultCreateAuthenticationResponsePostExecute.ICreateAuthenticationResponseSuccess onSuccess;
    private TransactionDisplayer transactionDisplayer;

    /** Chooses the account whose user name is the stored FIO key, ignoring case; fails when there is none. */
    public static void chooseFioAccount(AccountInfo[] accounts, IChooseAccountCallback accountCallback) {
        // Public and static so the fingerprint step reuses the same rule. It returns on the first
        // match, so with duplicate user names the earliest account wins; for example, the stored
        // key "abc" picks an account named "ABC".
        String name = AppPreferences.getFioKey();
        if (accounts != null && !AppPreferences.isBlank(name)) for (AccountInfo accountInfo : accounts) {
            if (accountInfo != null && name.equalsIgnoreCase(accountInfo.getUserName())) {
                accountCallback.onChooseAccountComplete(accountInfo);
                return;
            }
        }
        // Reached for a null array, a key that AppPreferences.isBlank rejects, or no match; null
        // entries in the array are skipped.
        accountCallback.onChooseAccountFailed("No Accounts Available");
    }

    @Override
    public void onPostExecute(RelyingPartyResponse<FioTransactionRequestResponse> response) {
        // A failed call stops here with the task's own error; nothing is sent to the SDK.
        if (!response.isSuccessful()) {
            if (getOnError() != null) getOnError().onError(response.getError());
            return;
        }
        final FioTransactionRequestResponse transactionRequestResponse = response.getResponse();
        // A successful call with no body is reported as SERVER_RESPONSE_NOT_FOUND.
        if (transactionRequestResponse == null) {
            if (getOnError() != null) getOnError().onError(Error.SERVER_RESPONSE_NOT_FOUND);
            return;
        }
        // Only an empty string counts as no transaction; null is not caught by this check.
        if (transactionRequestResponse.getFidoAuthenticationRequest() != null && transactionRequestResponse.getFidoAuthenticationRequest().isEmpty()) {
            onNoTransaction();
            return;
        }
        // The SDK drives the rest through the callbacks below; transactionRequestResponse is final
        // so they can still read its request id once authentication completes.
        FidoSdkHolder.getFidoSdk().authenticate(transactionRequestResponse.getFidoAuthenticationRequest(), new IUafAuthenticationCallback() {
            @Override
            public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback accountCallback) {
                chooseFioAccount(accounts, accountCallback);
            }

            @Override
            public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback authenticatorCallback) {
                // Picks the first group of exactly one authenticator whose AAID is listed. For
                // example, groups [[X, Y], [Z]], where Z's AAID is "d409#0602", skip the pair on
                // length and complete with [[Z]], since case is ignored.
                if (authenticators != null) for (Authenticator[] ats : authenticators) {
                    if (ats.length == 1) {
                        for (String allowedAaid : allowedAaids) {
                            if (allowedAaid.equalsIgnoreCase(ats[0].getAaid())) {
                                authenticatorCallback.onChooseAuthenticatorComplete(new Authenticator[][] {ats});
                                return;
                            }
                        }
                    }
                }
                authenticatorCallback.onChooseAuthenticatorFailed("No Authenticators Available");
            }

            @Override
            public void displayTransaction(Transaction transaction, IDisplayTransactionCallback transactionCallback) {
            }

            @Override
            public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
            }

            @Override
            public void onUafAuthenticationComplete(String fidoResponse) {
                // Pairs the signed response with the server's request id for the next leg.
                submitTransactionResponse(transactionRequestResponse.getTransactionRequestId(), fidoResponse);
            }

            @Override
            public void onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {
                // Wraps the SDK error's code and message in the app's own Error type.
                if (getOnError() != null) getOnError().onError(new Error(error.getCode(), error.getMessage()));
            }
        });
    }

    /**
     * Builds the body and a DefaultCreateTransactionV2ResponsePostExecute that takes this object's
     * error callback, displayer and device token, so the fingerprint step reports to the same
     * places.
     */
    private void submitTransactionResponse(String transactionRequestId, String fidoAuthenticationResponse) {
        FioTransactionResponse transactionResponse = new FioTransactionResponse();
        transactionResponse.setDeviceToken(getDeviceToken());
        transactionResponse.setAuthenticationRequestId(transactionRequestId);
        transactionResponse.setFidoAuthenticationResponse(fidoAuthenticationResponse);
        DefaultCreateTransactionV2ResponsePostExecute postExecute = new DefaultCreateTransactionV2ResponsePostExecute();
        postExecute.setOnError(getOnError());
        postExecute.setmTransactionDisplayer(getmTransactionDisplayer());
        postExecute.setDeviceToken(getDeviceToken());
        // Routes the fingerprint result through onAuthenticationResponse so subclasses can change
        // what happens to it.
        postExecute.setOnSuccess(new DefaultCreateTransactionV2ResponsePostExecute.ICreateAuthenticationV2ResponseSuccess() {
            @Override
            public void onSuccess(FioAuthenticationResponse authenticationResponse) {
                onAuthenticationResponse(authenticationResponse);
            }
        });
        CreateTransactionResponseTask task = new CreateTransactionResponseTask(transactionResponse);
        // Set before execute so the post-executor is in place when the task reports back.
        task.setOnPostExecute(postExecute);
        task.execute((Void) null);
    }

    /**
     * Sends the fingerprint response to the server; its verdict goes to the success callback.
     */
    protected void onAuthenticationResponse(FioAuthenticationResponse authenticationResponse) {
        // Uses the same onError as the earlier legs, so one callback sees failures from all three
        // requests.
        DefaultCreateAuthenticationResponsePostExecute postExecute = new DefaultCreateAuthenticationResponsePostExecute();
        postExecute.setOnError(getOnError());
        postExecute.setOnSuccess(onSuccess);
        CreateAuthenticationResponseTask task = new CreateAuthenticationResponseTask(authenticationResponse);
        task.setOnPostExecute(postExecute);
        task.execute((Void) null);
    }

    protected void onNoTransaction() {
        // A null argument marks that no transaction is pending; with no callback set, nothing is
        // reported.
        if (onSuccess != null) onSuccess.onSuccess(null);
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public IOperationErrorCallback getOnError() {
        return onError;
    }

    public TransactionDisplayer getmTransactionDisplayer() {
        return transactionDisplayer;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    public void setOnSuccess(DefaultCreateAuthenticationResponsePostExecute.ICreateAuthenticationResponseSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void setmTransactionDisplayer(TransactionDisplayer transactionDisplayer) {
        this.transactionDisplayer = transactionDisplayer;
    }
}
