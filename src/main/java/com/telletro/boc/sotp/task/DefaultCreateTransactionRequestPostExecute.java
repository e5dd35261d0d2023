/*
 * Handles the server's reply to a transaction-request call and runs the FIDO UAF authentication it
 * carries. onPostExecute sends failures to onError, treats an empty authentication request as
 * immediate success, and otherwise passes the request to the SDK's authenticate with a callback
 * that picks the account and authenticator without prompting. When the SDK completes,
 * submitTransactionResponse wraps the signed response and the server's request id in a
 * FioTransactionResponse and runs CreateTransactionResponseTask. It hands the next handler the
 * same callbacks, display settings and transaction data. The setters' values are read when
 * onPostExecute runs and again when the SDK completes, so they must be set before the owning task
 * finishes.
 */
package com.telletro.boc.sotp.task;

import android.app.Activity;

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
import com.telletro.boc.authapp.model.FioTransactionRequestResponse;
import com.telletro.boc.authapp.model.FioTransactionResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;
import com.telletro.boc.sotp.task.DefaultCreateAuthenticationResponsePostExecute.ICreateAuthenticationResponseSuccess;

public class DefaultCreateTransactionRequestPostExecute implements IRelyingPartyTaskPostExecute<FioTransactionRequestResponse> {
    /**
     * AAIDs accepted by chooseAuthenticator, compared ignoring case and only against groups that
     * hold a single authenticator.
     */
    private static final String[] allowedAaids = {"D409#0601", "D409#0602"};

    private String deviceToken;
    private String txnData;
    private String authType;
    private String usageCode;
    private boolean inAppIndicator;
    private boolean displayIndicator;
    private IOperationErrorCallback onError;
    private ICreateAuthenticationResponseSuccess onSuccess;
    private TransactionDisplayer transactionDisplayer;
    private Activity activity;

    public DefaultCreateTransactionRequestPostExecute(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called from onUafAuthenticationComplete; it copies every setting of this object onto the
     * next step's handler so errors, success and display settings reach the same callbacks as this
     * step.
     */
    private void submitTransactionResponse(String transactionRequestId, String fidoAuthenticationResponse) {
        FioTransactionResponse response = new FioTransactionResponse();
        response.setDeviceToken(getDeviceToken());
        response.setAuthenticationRequestId(transactionRequestId);
        response.setFidoAuthenticationResponse(fidoAuthenticationResponse);
        CreateTransactionResponseTask task = new CreateTransactionResponseTask(response);
        DefaultCreateTransactionResponsePostExecute postExecute = new DefaultCreateTransactionResponsePostExecute(activity);
        postExecute.setOnError(getOnError());
        postExecute.setOnSuccess(getOnSuccess());
        postExecute.setmTransactionDisplayer(getmTransactionDisplayer());
        postExecute.setDeviceToken(getDeviceToken());
        // setmTxnData is called on the class, so it is a static method and this value is not set
        // on postExecute itself.
        DefaultCreateTransactionResponsePostExecute.setmTxnData(this.txnData);
        postExecute.setAuthType(this.authType);
        postExecute.setUsageCode(this.usageCode);
        postExecute.setInAppIndicator(this.inAppIndicator);
        postExecute.setDisplayIndicator(displayIndicator);
        task.setOnPostExecute(postExecute);
        // Returns at once; the server's answer is delivered to postExecute when the task finishes.
        task.execute((Void) null);
    }

    public String getAuthType() {
        return authType;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public IOperationErrorCallback getOnError() {
        return onError;
    }

    public ICreateAuthenticationResponseSuccess getOnSuccess() {
        return onSuccess;
    }

    public String getTxnData() {
        return txnData;
    }

    public String getUsageCode() {
        return usageCode;
    }

    public TransactionDisplayer getmTransactionDisplayer() {
        return transactionDisplayer;
    }

    public boolean isDisplayIndicator() {
        return displayIndicator;
    }

    public boolean ismInAppIndicator() {
        return inAppIndicator;
    }

    /**
     * Has four outcomes. A failed call passes its error to onError, and a successful call with no
     * body reports SERVER_RESPONSE_NOT_FOUND. A non-null but empty authentication request calls
     * onSuccess with null without starting the SDK. Any other request, including a null one, goes
     * to the SDK's authenticate.
     */
    @Override
    public void onPostExecute(RelyingPartyResponse<FioTransactionRequestResponse> response) {
        if (!response.isSuccessful()) {
            if (getOnError() != null) getOnError().onError(response.getError());
        } else {
            final FioTransactionRequestResponse transactionRequestResponse = response.getResponse();
            if (transactionRequestResponse == null) {
                if (getOnError() != null) getOnError().onError(com.telletro.boc.authapp.model.Error.SERVER_RESPONSE_NOT_FOUND);
                return;
            }
            if (transactionRequestResponse.getFidoAuthenticationRequest()!=null&&transactionRequestResponse.getFidoAuthenticationRequest().isEmpty()) {
                // onSuccess must be set before this runs, as it is called here without a null
                // check.
                getOnSuccess().onSuccess(null);
                return;
            }
            // The SDK calls these methods during authenticate. Account and authenticator are
            // chosen automatically, and displayTransaction and onPagedUIAuthenticatorsReady do
            // nothing.
            IUafAuthenticationCallback callback = new IUafAuthenticationCallback() {
                @Override
                public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback accountCallback) {
                    // Picks the first account whose user name equals the stored key, ignoring
                    // case. A blank stored key fails at once, and a null array or no match fails
                    // with "No Accounts Available".
                    String name = AppPreferences.getFioKey();
                    if(AppPreferences.isBlank(name)) {
                        accountCallback.onChooseAccountFailed("Invalid Registration Information. Please re-register.");
                        return;
                    }
                    if(accounts!=null) for (AccountInfo accountInfo : accounts) {
                        if(accountInfo!=null&&name.equalsIgnoreCase(accountInfo.getUserName())) {
                            accountCallback.onChooseAccountComplete(accountInfo);
                            return;
                        }
                    }
                    accountCallback.onChooseAccountFailed("No Accounts Available");
                }

                @Override
                public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback authenticatorCallback) {
                    // Takes the first group with exactly one authenticator whose AAID is in
                    // allowedAaids and returns it wrapped as a one-group array. For example, [[X,
                    // D409#0601], [D409#0601]] selects the second group, because the first has two
                    // members.
                    if(authenticators!=null) for(Authenticator[] ats :authenticators) {
                        if(ats.length==1) {
                            String aaid = ats[0].getAaid();
                            for (String allowedAaid : allowedAaids) {
                                if (allowedAaid.equalsIgnoreCase(aaid)) {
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
                public void onUafAuthenticationComplete(String response) {
                    // transactionRequestResponse is captured as final, so the request id from this
                    // reply is paired with the SDK's signed response.
                    submitTransactionResponse(transactionRequestResponse.getTransactionRequestId(), response);
                }

                @Override
                public void onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {
                    // Copies the SDK error's code and message into the app's Error type.
                    if (getOnError() != null)
                        getOnError().onError(new com.telletro.boc.authapp.model.Error(error.getCode(), error.getMessage()));
                }
            };
            // Returns before authentication finishes; the outcome arrives through the callback
            // above.
            FidoSdkHolder.getFidoSdk().authenticate(transactionRequestResponse.getFidoAuthenticationRequest(), callback);
        }
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    public void setDisplayIndicator(boolean displayIndicator) {
        this.displayIndicator = displayIndicator;
    }

    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    public void setOnSuccess(ICreateAuthenticationResponseSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void setTxnData(String txnData) {
        this.txnData = txnData;
    }

    public void setUsageCode(String usageCode) {
        this.usageCode = usageCode;
    }

    public void setmInAppIndicator(boolean mInAppIndicator) {
        this.inAppIndicator = mInAppIndicator;
    }

    public void setmTransactionDisplayer(TransactionDisplayer mTransactionDisplayer) {
        this.transactionDisplayer = mTransactionDisplayer;
    }
}
