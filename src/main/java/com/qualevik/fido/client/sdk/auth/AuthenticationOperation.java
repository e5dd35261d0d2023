/*
 * Runs UAF authentication over a group of authenticators one AAID at a time, with aaidIndex
 * selecting both the current AAID and its candidate entry. begin hands the group, state and
 * callback to the base class and starts the first round. KeyFetchTask loads candidate keys off the
 * main thread, then launches the authenticator's UI directly or through a paged UI. The
 * authenticator reports back through onKeys, onResult and onError. Key filtering, account choice
 * and transaction display narrow the keys to one, and FinaliseTask signs the assertion. After each
 * success the index advances until every candidate is signed, and the list then goes to the
 * listener.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.AsyncTask;
import android.os.Bundle;


import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.auth.transaction.DisplayTransactionSelector;
import com.qualevik.fido.client.sdk.auth.transaction.TransactionSelector;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.errors.ErrorMapper;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ootp.OotpTimeInterval;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class AuthenticationOperation extends AuthenticationOperationBase<SdkAuthenticator> implements IChooseAccountCallback,
        IDisplayTransactionCallback, Authenticator.AuthenticatorListener {

    /**
     * Stored keys that may sign for the current AAID. KeyFetchTask loads them, then onKeys and
     * account choice narrow them until exactly one remains, which finaliseWithTransaction reads at
     * index 0.
     */
    protected List<AuthenticatorRecord> candidateKeys;
    /**
     * The same index addresses both getAaids() and getCandidates(), so their orders must match. It
     * starts at 0 and is incremented only after a successful finalise.
     */
    private int aaidIndex = 0;
    /**
     * Hold the running background tasks; each task clears its own field when it finishes or is
     * cancelled.
     */
    private KeyFetchTask keyFetchTask;
    private FinaliseTask finaliseTask;
    /**
     * Guards the authenticator field, which task and listener callbacks set and
     * cancelAuthenticationUI reads.
     */
    private final Object lock = new Object();
    private Authenticator authenticator;
    /**
     * Picks which transaction from the current message is shown when the current AAID is the
     * transaction AAID.
     */
    private TransactionSelector transactionBuilder = new DisplayTransactionSelector();

    @Override
    public void begin(AuthenticatorGroup aaidList,
                      AuthenticationState state,
                      com.qualevik.fido.client.sdk.operation.AuthenticationOperation.AuthenticationCallback2 callback) {

        // Must run first, because runAuthentication reads the candidates, context and listener
        // through the inherited getters.
        super.begin(aaidList, state, callback);

        runAuthentication();
    }

    /**
     * Starts one round for the AAID at aaidIndex. It is called from begin for the first AAID and
     * from onFinalised for each later one. Only the task launch is guarded here; failures inside
     * the task report through onKeysFetched.
     */
    private void runAuthentication() {

        try {
            fetchCandidateKeys();
        } catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to perform authentication of AAID: " + getCurrentAaid() +
                    " as part of authentication: " + getAuthentication().toString());
            SdkLogger.error(SdkLogger.getStackTrace(e));
            getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    protected void reportError(Error error) {
        getListener().onError(error);
    }

    /**
     * Precondition: candidateKeys holds exactly one key, as signOrDisplayTransaction checks. The
     * key ID is UAF-decoded before it reaches the signer.
     */
    protected void finaliseWithTransaction(Transaction transaction) {
        finaliseTask =
                new FinaliseTask(
                        UafMessageUtils.uafDecodeKeyId(candidateKeys.get(0).getKeyId()), candidateKeys.get(0).getAccountName(), transaction);
        finaliseTask.execute();
    }

    protected void setAuthenticator(Authenticator authenticator) {
        synchronized (lock) {
            this.authenticator = authenticator;
        }
    }

    private Authenticator getAuthenticator() {
        synchronized (lock) {
            return authenticator;
        }
    }

    //
    // Authenticator listener
    //

    @Override
    public void onError(Authenticator authenticator, int code, String message) {
        // Clears the stored authenticator so cancelAuthenticationUI has nothing to cancel. The
        // authenticator's code and message are then mapped through ErrorMapper before reporting.
        setAuthenticator(null);
        ErrorMapper errorMapper = new ErrorMapper(code, message);
        SdkLogger.error(errorMapper.getCode() + ": " + errorMapper.getMessage());
        reportError(wrapError(new Error(errorMapper.getCode(), errorMapper.getMessage())));
    }

    @Override
    public void onMessage(Authenticator authenticator, String message) {

    }

    @Override
    public void onResult(Authenticator authenticator, Bundle bundle) {

        // The attempt count is updated before success is reported, so a lock warning reaches the
        // listener before onAuthenticated.
        updateAttemptCount(authenticator, bundle);

        // If there is one single key, put the account name and key ID into the bundle.
        if (candidateKeys.size() == 1) {
            // The account can be named only when a single candidate is left; with several, the
            // bundle gets neither key. The key ID stays in its stored UAF-encoded form.
            bundle.putString("userAccount", candidateKeys.get(0).getUserName());
            bundle.putString("userAuthKeyId", candidateKeys.get(0).getKeyId());
        }

        // Notify listener of success
        getListener().onAuthenticated(getAuthenticatorModel(), bundle);

        shouldContinueNext();
    }

    /**
     * Decrements unless the bundle is non-null, the factor is FINGERPRINT and the bundle carries
     * an errorCode; a missing errorCode shows up as the Integer.MIN_VALUE default. Example: with 2
     * attempts remaining, a PIN result decrements to 1 and triggers onUserLockWarning. A
     * fingerprint bundle with errorCode set leaves the count at 2.
     */
    protected void updateAttemptCount(Authenticator authenticator, Bundle bundle) {

        // Unless this is a fingerprint result that carries an error code.
        if(bundle == null
            || authenticator.getFactor() != Authenticator.Factor.FINGERPRINT
            || bundle.getInt("errorCode", Integer.MIN_VALUE) == Integer.MIN_VALUE) {

            // Decrement the remaining attempt count
            getContext().retriesCounter.decrement();

            // If the attempt count is now at 1, notify the listener.
            if(getContext().retriesCounter.getRemaining() == 1) {

                // Notify callback of remaining number of attempts.
                getListener().onUserLockWarning();
            }
        }
    }

    @Override
    public void cancelAuthenticationUI() {

        // Reads through the lock. The field is null before any UI is shown, after an error,
        // filtering or termination, and for SILENT and OTP factors, so those are never cancelled
        // here.
        Authenticator authenticator = getAuthenticator();

        if (authenticator != null) {
            // Hide the authenticator's UI.
            authenticator.cancel();
        }
    }

    @Override
    public void onKeys(Authenticator authenticator, String[] strings) {

        try {
            // A null or empty array means the authenticator holds none of the candidate keys. This
            // is reported as KEY_DISAPPEARED_PERMANENTLY and ends the round.
            if (strings == null || strings.length == 0) {
                SdkLogger.error("Authentication failed. The authenticator does not contain any of the candidate keys.");

                reportError(wrapError(Error.KEY_DISAPPEARED_PERMANENTLY));
                return;
            } else {

                // Filtering happens only when fewer IDs come back than there are candidates.
                // Example: 3 candidates and 2 returned IDs narrow the list to the matching
                // records, while 3 IDs for 3 candidates leave it as it is.
                if (strings.length < candidateKeys.size()) {
                    // Filter candidate IDs out to remove candidate keys that the authenticator does not contain

                    candidateKeys = getContext().accountManager.filterKeysByKeyIds(candidateKeys, strings);
                }
            }

            // Errors from filtering or from the later steps are caught below. A
            // UafProcessingException keeps its own error; anything else becomes UNEXPECTED_ERROR.
            proceedAfterFilter();

        } catch(UafProcessingException e) {
            SdkLogger.error("Authenticate complete failed. Error: [" + e.getError() + "]");

            reportError(wrapError(e.getError()));
        } catch (Exception e) {
            SdkLogger.error("Authenticate complete exception.");
            SdkLogger.error(SdkLogger.getStackTrace(e));

            reportError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    protected void terminateAuthenticator(String data, boolean success, Authenticator.CompletionCallback listener) {

        try {
            // Cleared before completing capture so cancelAuthenticationUI does not act on an
            // authenticator that is finishing.
            setAuthenticator(null);

            // With no response data the authenticator gets a null bundle; otherwise the delegate
            // builds a header bundle from the data for the current AAID.
            Bundle bundle = data != null
                    ? SdkFacade.getDelegate().getResponseHeaderBundle(data, getAuthenticatorModel().getAaid())
                    : null;

            createAuthenticator().completeCapture(success, bundle, listener);
        } catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to terminate ADOS authenticator with AAID: "
                    + getAuthenticatorModel().getAaid());
            SdkLogger.error(SdkLogger.getStackTrace(e));

            getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    /**
     * The delegate's extension bundle for the current AAID is the base, and the context's auth
     * bundle, filtered for that AAID, is merged over it. Only then is the OOTP time interval read,
     * so it sees the merged values.
     */
    protected Bundle buildAuthBundle()
            throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {

        Bundle bundle = SdkFacade.getDelegate().getExtensionBundle(getCurrentAaid());

        // Add this to the bundle.
        bundle.putAll(SdkFacade.getDelegate().filterBundle(getCurrentAaid(), getContext().authBundle));

        // Update time interval
        OotpTimeInterval.updateFromBundle(bundle);

        return bundle;
    }

    protected void proceedAfterFilter() {

        // Clears the stored authenticator once keys are filtered, so cancelAuthenticationUI no
        // longer targets it during account choice or transaction display.
        setAuthenticator(null);

        // Display UI where necessary
        chooseAccountOrSign();
    }

    /**
     * Returns the current candidate's SDK authenticator via getSdkAuthenticator; the code below
     * calls it several times per round.
     */
    protected Authenticator createAuthenticator() {
        return getCurrentCandidate().registeredAuthenticator.getAuthenticator().getSdkAuthenticator();
    }

    protected boolean shouldContinueNext() {
        return false;
    }

    //====================================================================
    // KEY FETCH TASK
    //====================================================================

    protected void fetchCandidateKeys() {
        // A new task is made each round and reads the current candidate when constructed, so
        // aaidIndex must already point at the AAID to run.
        keyFetchTask =
                new KeyFetchTask(getCurrentCandidate().registeredAuthenticator.getAuthenticator());
        keyFetchTask.execute();
    }

    protected class KeyFetchTask extends AsyncTask<Void,Void,Error> {
        private SdkAuthenticator authContext;

        KeyFetchTask(SdkAuthenticator authContext) {
            this.authContext = authContext;
        }

        protected Error fetchKeysInBackground(Void... params) {

            try {
                SdkLogger.debug("Get candidate signing keys.");

                // Runs on the background thread. candidateKeys is written here and read in
                // onKeysFetched, which AsyncTask runs on the main thread after this returns. The
                // context's appId is passed as the third argument.
                candidateKeys =
                        getContext().accountManager.getCandidateKeys(
                                this.authContext, getContext().getCurrentMessage().policy, getContext().appId);
            }
            catch (UafProcessingException ure) {

                SdkLogger.error("Authentication failed. Error: [" + ure.getError() + "]");

                // A UafProcessingException keeps its own error; any other Throwable becomes
                // UNEXPECTED_ERROR below.
                return ure.getError();
            }
            catch (Throwable e) {

                SdkLogger.error("Exception thrown while getting candidate signing keys");
                SdkLogger.error(SdkLogger.getStackTrace(e));

                return Error.UNEXPECTED_ERROR;
            }

            return Error.NO_ERROR;
        }

        protected void onKeysFetched(Error result) {

            keyFetchTask = null;

            SdkLogger.debug("User verification post execute");

            // Code 0 is NO_ERROR, returned when the keys load without an exception.
            if (result.getCode() == 0) {

                SdkLogger.debug("Attempt to authenticate user using authenticator with AAID: "+this.authContext.getAuthenticator().getAaid());

                // Perform user verification
                try {
                    // One entry per candidate key, in list order, pairing the key ID decoded from
                    // its UAF form with the account name.
                    Authenticator.KeyEntry[] keyEntries =
                            new Authenticator.KeyEntry[ candidateKeys.size() ];

                    int index = 0;
                    for (AuthenticatorRecord ar : candidateKeys) {

                        // The key ID needs to be decoded for the authenticator.
                        keyEntries[ index++ ] =
                                new Authenticator.KeyEntry(
                                        UafMessageUtils.uafDecodeKeyId(ar.getKeyId()),
                                        ar.getAccountName());
                    }

                    // Only set the authenticator if this is not a silent or OTP authenticator.
                    if(createAuthenticator().getFactor() != Authenticator.Factor.SILENT &&
                            createAuthenticator().getFactor() != Authenticator.Factor.OTP) {
                        // SILENT and OTP authenticators are never stored, so
                        // cancelAuthenticationUI leaves them alone.
                        setAuthenticator(createAuthenticator());
                    }

                    // Display the authenticator UI
                    if(SdkContext.getInstance().getAuthenticatorChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
                        // The standard UI hands control straight to the authenticator, with this
                        // operation as its listener. Otherwise a paged UI wrapper is built and
                        // given to the listener together with the context index.
                        createAuthenticator().authenticate(keyEntries, buildAuthBundle(), AuthenticationOperation.this);
                    } else {
                        AuthenticationPagedUIAuthenticator authenticator =
                                new AuthenticationPagedUIAuthenticator(getAuthenticatorModel(), createAuthenticator(), buildAuthBundle(),
                                        AuthenticationOperation.this, getAuthentication(), keyEntries);
                        getListener().onPagedAuthenticatorChosen(getContext().index, authenticator);
                    }

                } catch (Exception ex) {
                    SdkLogger.error("Authenticator authenticate exception.");
                    SdkLogger.error(SdkLogger.getStackTrace(ex));

                    getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
                }
            }
            else {

                // The task's error keeps its code and message but is rebuilt so it can be wrapped
                // with the current authenticator model.
                SdkLogger.error("User verification task error. Code: "+result.getCode()+". Message: "+result.getMessage());

                getListener().onError(wrapError(new Error(result.getCode(),result.getMessage())));
            }
        }

        //====================================================================
        // ASYNC TASK INTERFACE
        //====================================================================

        @Override
        protected Error doInBackground(Void... params) {
            return fetchKeysInBackground(params);
        }

        @Override
        protected void onCancelled() {
            keyFetchTask = null;
        }

        @Override
        protected void onPostExecute(Error result) {
            onKeysFetched(result);
        }
    }

    protected void chooseAccountOrSign() {
        // A single key goes straight on. With several, the context callback lets the user choose
        // and answers through onChooseAccountComplete or onChooseAccountFailed.
        if(candidateKeys.size() == 1) {

            signOrDisplayTransaction();
        }
        else {

            getContext().callback.chooseAccount(getContext().accountManager.toAccountInfos(candidateKeys),this);
        }
    }

    protected void signOrDisplayTransaction() {

        // Reached from chooseAccountOrSign and after account choice. Any count other than one
        // remaining key is reported as UNEXPECTED_ERROR instead of being signed.
        if(candidateKeys.size() != 1) {
            SdkLogger.error("Logic error. One candidate signing key does not remain after all key filtering is complete.");
            getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
        } else {
            // Only the AAID named as the transaction AAID shows a transaction, and the callback
            // answers through onDisplayTransactionComplete or onDisplayTransactionFailed. Other
            // AAIDs sign with no transaction.
            if(getCurrentAaid().equals(getAuthentication().getTransactionAaid())) {
                com.qualevik.fido.client.sdk.model.Transaction transaction = transactionBuilder.selectTransaction(getContext().getCurrentMessage());

                getContext().callback.displayTransaction(transaction, this);
            } else {
                finaliseWithTransaction(null);
            }
        }
    }

    //====================================================================
    // CHOOSE ACCOUNT CALLBACK METHODS
    //====================================================================

    protected String getCurrentAaid() {
        return getAaids()[aaidIndex];
    }

    protected AuthenticatorEntry<SdkAuthenticator> getCurrentCandidate() {
        return getCandidates().get(aaidIndex);
    }

    protected com.qualevik.fido.client.sdk.model.Authenticator getAuthenticatorModel() {
        return getCurrentCandidate().registeredAuthenticator.getAuthenticator().getAuthenticator();
    }

    @Override
    public void onChooseAccountComplete(AccountInfo accountinfo) {

        // A null account means the user cancelled, which is reported as USER_CANCELLED.
        if (accountinfo == null) {
            SdkLogger.error("User cancelled account selection");

            getListener().onError(wrapError(Error.USER_CANCELLED));
        }
        else {
            try {
                SdkLogger.debug("User selected account: " + accountinfo.getUserName());

                // Narrows to the chosen account's keys; signOrDisplayTransaction then fails with
                // UNEXPECTED_ERROR unless exactly one key is left.
                candidateKeys =
                        getContext().accountManager.filterKeysByAccount(candidateKeys, accountinfo);

                signOrDisplayTransaction();

            } catch (UafProcessingException ex) {
                SdkLogger.error("Choose account complete failed. Error: [" + ex.getError() + "]");

                getListener().onError(wrapError(ex.getError()));
            } catch (Exception ex) {
                SdkLogger.error("Choose account complete exception.");
                SdkLogger.error(SdkLogger.getStackTrace(ex));

                getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
            }
        }
    }

    @Override
    public void onChooseAccountFailed(String message) {
        SdkLogger.error("Unexpected error choosing user account. Message: " + (message == null ? "" : message));

        getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
    }

    //====================================================================
    // FINALISATION
    //====================================================================

    protected class FinaliseTask extends AsyncTask<Void,Void,Error> {

        /**
         * Arrives already UAF-decoded from finaliseWithTransaction.
         */
        private String keyId;
        private String accountName;
        private Transaction transaction;

        FinaliseTask(String keyId, String accountName, Transaction transaction) {
            this.keyId = keyId;
            this.accountName = accountName;
            this.transaction = transaction;
        }

        /**
         * Maps outcomes to an Error: NO_ERROR on success, the exception's own error for a
         * UafProcessingException, USER_NOT_RESPONSIVE for a SignatureException and
         * UNEXPECTED_ERROR for anything else.
         */
        protected Error finaliseInBackground(Void... params) {

            try {

                if (false) {
                    // Lets the signature exception handler below compile
                    throw new SignatureException();
                }

                finalise();
            }
            catch (UafProcessingException ure) {

                SdkLogger.error("Finalise authentication failed. Error: [" + ure.getError() + "]");

                return ure.getError();
            }
            catch (SignatureException se) {

                SdkLogger.error("Authentication signature exception.");
                SdkLogger.error(SdkLogger.getStackTrace(se));

                return Error.USER_NOT_RESPONSIVE;
            }
            catch (Throwable e) {

                SdkLogger.error("Exception thrown during finalise authentication.");
                SdkLogger.error(SdkLogger.getStackTrace(e));

                return Error.UNEXPECTED_ERROR;
            }

            return Error.NO_ERROR;
        }

        protected void finalise() throws IOException, NoSuchAlgorithmException {

            // Only the last AAID records the username, taken from the single remaining candidate
            // key, into the context.
            if(aaidIndex == getAaids().length - 1) {
                // On the last authenticator so save the username used
                getContext().selectedUserName = candidateKeys.get(0).getUserName();
            }
            // Create the assertion signer
            AssertionStep<SdkAuthenticator> assertionSigner =
                    new AssertionSigner(getContext().finalChallenge, keyId, accountName, transaction);

            // Perform the assertion signing
            List<AuthenticatorEntry<SdkAuthenticator>> authenticators =
                    new ArrayList<AuthenticatorEntry<SdkAuthenticator>>(1);
            // Only the current candidate is signed, and its entry receives the encoded assertion
            // in place. That same object is later part of the list sent in onFinalised.
            authenticators.add(getCurrentCandidate());
            assertionSigner.processAuthenticators(authenticators);
        }

        protected void onFinalised(Error result) {

            finaliseTask = null;

            SdkLogger.debug("Finalise Authentication post execute");

            if (result.getCode() == 0) {

                // The index advances only on success. Example: with 2 AAIDs, success at index 0
                // makes it 1 and starts another round. Success at index 1 makes it 2, equal to the
                // length, so the candidate list goes to the listener.
                aaidIndex++;

                if(aaidIndex < getAaids().length) {

                    runAuthentication();
                }
                else {

                    // The raw cast lets the typed candidate list fit an AuthenticatorList of raw
                    // entries.
                    AuthenticatorList<AuthenticatorEntry> list = new AuthenticatorList<>((java.util.List) getCandidates());

                    getListener().onAuthenticatorList(getContext().index, list);

                }
            }
            else {

                SdkLogger.error("Final authentication error. Code: " + result.getCode() +
                                ". Message: " + result.getMessage()
                );

                getListener().onError(wrapError(result));
            }
        }

        //====================================================================
        // ASYNC TASK INTERFACE
        //====================================================================

        @Override
        protected Error doInBackground(Void... params) {
            return finaliseInBackground(params);
        }

        @Override
        protected void onCancelled() {
            finaliseTask = null;
        }

        @Override
        protected void onPostExecute(Error result) {
            onFinalised(result);
        }
    }

    //====================================================================
    // TRANSACTION CALLBACK METHODS
    //====================================================================

    @Override
    public void onDisplayTransactionComplete(Transaction transaction) {

        // A null transaction means the user cancelled.
        if (transaction != null) {
            finaliseWithTransaction(transaction);
        }
        else {
            SdkLogger.error("User cancelled transaction.");

            getListener().onError(wrapError(Error.USER_CANCELLED));
        }
    }

    @Override
    public void onDisplayTransactionFailed(String message) {
        SdkLogger.error("Unexpected error displaying transaction. Message: " + (message == null ? "" : message));

        getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
    }

    /**
     * Every error this class reports passes through here to attach the current authenticator
     * model, so it relies on aaidIndex still pointing at the failing AAID.
     */
    protected Error wrapError(final Error e) {

        Error error = new Error(e, getAuthenticatorModel());

        return error;
    }
}
