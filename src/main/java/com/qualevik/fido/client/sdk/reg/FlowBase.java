/*
 * Shared base of registration flows. start stores the operation, the policy match result and the
 * listener, then hands control to the subclass's start. Callbacks from the authenticator choice
 * and from the registration handler are forwarded to abstract hooks that each subclass implements.
 * finish stores the assertions, builds the response and reports it. Both finish and
 * onChooseAuthenticatorFailed call onFinished after reporting the outcome. saveRegistration
 * persists one key as an authenticator record in the SDK settings.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.RegistrationOperation;
import com.qualevik.fido.client.sdk.operation.RegistrationHandler;
import com.qualevik.fido.client.sdk.policy.OperationContext;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * Skeleton of a registration flow: the app chooses an authenticator set, each group of the set
 * registers with its manager, then the registrations are stored and the response is returned.
 */
abstract class FlowBase implements RegistrationClientOperation, IChooseAuthenticatorCallback,
        RegistrationHandler.RegistrationCallback {

    /**
     * The naming is crossed: context holds the RegistrationOperation, and policyResult holds the
     * OperationContext.
     */
    protected RegistrationOperation context;
    protected OperationContext policyResult;
    protected OperationCallback listener;

    @Override
    public void start(RegistrationOperation operation, OperationContext context, OperationCallback callback) {
        // The fields are set before start() runs, so subclass code can read them from its first
        // step.
        this.context = operation;
        this.policyResult = context;
        this.listener = callback;
        start();
    }

    protected abstract void start();

    protected abstract void abort();

    protected abstract String buildResponse();

    protected abstract void recordAssertions();

    public abstract void onAuthenticatorGroupComplete(int index, AuthenticatorList<RegistrationRecord> authenticatorList);

    public abstract void onPagedUIAuthenticatorReady(int index, RegistrationPagedUIAuthenticator authenticator);

    public abstract void onOperationFailed(Error error);

    @Override
    public void onAuthenticatorList(int requestId, AuthenticatorList<RegistrationRecord> authenticators) {
        // The request id is passed on as the group index.
        onAuthenticatorGroupComplete(requestId, authenticators);
    }

    @Override
    public void onPagedAuthenticatorChosen(int requestId, RegistrationPagedUIAuthenticator authenticator) {
        onPagedUIAuthenticatorReady(requestId, authenticator);
    }

    @Override
    public void onError(Error error) {
        onOperationFailed(error);
    }

    @Override
    public void onChooseAuthenticatorFailed(String message) {
        // A null message becomes an empty string in both the log and the reported error.
        SdkLogger.error("Unexpected error choosing authenticators. Message: " + (message == null ? "" : message));
        listener.onUafRegistrationFailed(new Error(Error.UNEXPECTED_ERROR.getCode(), message == null ? "" : message));
        listener.onFinished();
    }

    /** Stores the registrations and reports the response. */
    protected void finish() {
        // Assertions are recorded before the response is built, so storage happens before the
        // listener hears of success.
        recordAssertions();
        String response = buildResponse();
        SdkLogger.debug("*************************");
        SdkLogger.debug("SDK UAF REGISTER COMPLETE");
        SdkLogger.debug("*************************");
        listener.onUafRegistrationComplete(response);
        // onFinished is sent only after the outcome callback.
        listener.onFinished();
    }

    /** Keeps one registration: the key an authenticator made for the app and user. */
    protected void saveRegistration(String appId, byte[] keyId, String userName, String aaid, String keyStore) {
        AuthenticatorRecord record = new AuthenticatorRecord();
        record.setAppId(appId);
        // The raw key id bytes are stored in their UAF-encoded form.
        record.setKeyId(UafMessageUtils.uafEncodeKeyId(keyId));
        record.setUserName(userName);
        // The key store name is stored both as the account name and as the key store.
        record.setAccountName(keyStore);
        record.setAaid(aaid);
        record.setKeyStore(keyStore);
        SdkContext.getInstance().getSettings().addRecord(record);
    }
}
