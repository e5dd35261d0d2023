/*
 * Registers the user with authenticators built into the SDK, one AAID at a time in the order of
 * getAaids(). For each AAID, registerWithAuthenticator stores a random key ID and starts the
 * authenticator, either directly or through a paged UI handed to the caller. The authenticator
 * answers on this listener: onMessage starts a background task that signs the assertion for that
 * one record with the request's final challenge, then moves registrationIndex on. When the index
 * passes the last AAID the entries are reported as an authenticator list, and any error stops the
 * sequence. A cancel through handleResponse deregisters the entries processed so far.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.errors.ErrorMapper;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.ootp.OotpTimeInterval;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.CancellableOperation;
import com.qualevik.fido.client.sdk.operation.InternalOperation;
import com.qualevik.fido.client.sdk.operation.RegistrationHandler;
import com.qualevik.fido.client.sdk.operation.RegistrationOperation;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.exception.AdosModeNotProvidedException;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

public class InternalAuthenticatorRegistration
    extends AbstractRegistrationHandler<SdkAuthenticator>
    implements Authenticator.AuthenticatorListener
{
    /**
     * Index of the AAID and entry being registered. It advances only after a successful finalise,
     * and it equals getAaids().length once every AAID has finished.
     */
    private int registrationIndex = 0;
    /**
     * Holds the running finalise task; both of its completion paths set it back to null.
     */
    private InternalFinaliseTask finaliseTask;
    private Authenticator authenticator;
    /**
     * The authenticator field is only read and written through getAuthenticator and
     * setAuthenticator, which both synchronise on this lock.
     */
    private final Object lock = new Object();

    protected class InternalFinaliseTask
            extends AsyncTask<Void, Void, Error>
    {
        @Override
        protected Error doInBackground(Void... voids) {

            try {
                finalise();
            }
            catch (UafProcessingException e) {
                SdkLogger.error("Finalise registration failed. Error: [" + e.getError() + "]");
                return e.getError();
            }
            catch (Throwable t) {
                SdkLogger.error("Exception thrown during finalise registration.");
                SdkLogger.error(SdkLogger.getStackTrace(t));
                return Error.UNEXPECTED_ERROR;
            }

            return Error.NO_ERROR;
        }

        /**
         * AssertionSigner signs only the current record, wrapped in a one-element list because
         * finaliseRegistrations takes a collection; the same request final challenge is used for
         * every AAID.
         */
        protected void finalise()
                throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException,
                                                                            SignatureException, UnrecoverableKeyException,
                                                                            CertificateException, InvalidKeySpecException
        {

            RegistrationFinaliser<SdkAuthenticator> finaliser = new AssertionSigner(getRequest().finalChallenge);
            List<RegistrationRecord<SdkAuthenticator>> records = new ArrayList<>(1);

            records.add(currentRegistration());

            finaliser.finaliseRegistrations(records);
        }

        @Override
        protected void onPostExecute(Error error) {

            finaliseTask = null;

            SdkLogger.info("Finalise Registration post execute");

            if (error.getCode() == 0) {

                // The index moves on, and the next AAID starts from this main-thread callback. For
                // example, with three AAIDs, finishing index 2 makes it 3, which equals the
                // length, so the list is reported instead. On failure the index stays on the AAID
                // that failed.
                registrationIndex ++;

                if (registrationIndex < getAaids().length) {

                    registerNext();
                }
                else {

                    getCallback().onAuthenticatorList(getRequest().retryCount, new AuthenticatorList<>((List) getEntries()));
                }
            }
            else {

                SdkLogger.error("Finalise registration error. Code: " + error.getCode() + ". Message: " + error.getMessage() + ", AAID: " + currentAaid());
                getCallback().onError(wrapError(error));
            }
        }

        @Override
        protected void onCancelled() {

            // Only clears the task reference; nothing is reported to the registration callback.
            finaliseTask = null;
        }
    }

    /**
     * AdosModeNotProvidedException is caught first and reported as
     * AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER, and any other exception as UNEXPECTED_ERROR; either
     * one ends the sequence.
     */
    private void registerNext() {

        try {
            registerWithAuthenticator();
        }
        catch (AdosModeNotProvidedException e) {

            SdkLogger.error("Exception thrown while attempting to perform registration of AAID: " + currentAaid() + " as part of registration: " + getGroup().toString());
            SdkLogger.error(SdkLogger.getStackTrace(e));
            getCallback().onError(wrapError(Error.AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER));
        }
        catch (Exception e) {

            SdkLogger.error("Exception thrown while attempting to perform registration of AAID: " + currentAaid() + " as part of registration: " + getGroup().toString());
            SdkLogger.error(SdkLogger.getStackTrace(e));
            getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    private Authenticator getAuthenticator() {
        synchronized (lock) {
            return authenticator;
        }
    }

    /**
     * Stops any in progress flows and resets any internal context
     */
    @Override
    public void handleResponse(final int responseCode, final String responseMessage, CancellableOperation.ErrorCallback callback) {

        // Stays null when every deregistration succeeds; the first exception stops the loop and
        // leaves later entries untouched.
        Error error = null;

        try {

            // Deregister only the authenticators processed so far.
            int last = registrationIndex == getAaids().length ? getAaids().length - 1 : registrationIndex;
            // The clamp keeps i inside the AAID range. With three AAIDs, index 1 (second in
            // progress) deregisters entries 0 and 1, and after all three have finished (index 3)
            // it deregisters entries 0 to 2. deregisterAuthenticator skips entries without a key
            // ID or final challenge.
            for (int i=0; i <= last; i++) {
                deregisterAuthenticator(getEntries().get(i));
            }
        }
        catch (Exception e) {
            SdkLogger.error("Failed to abort registration: " + e.getMessage());
            SdkLogger.error(SdkLogger.getStackTrace(e));
            error = Error.UNEXPECTED_ERROR;
        }

        callback.onError(error);
    }

    @Override
    public void register(final AuthenticatorGroup group, final RegistrationOperation registrationOperation, final RegistrationHandler.RegistrationCallback callback) {
        super.register(group, registrationOperation, callback);
        // The first AAID starts at once; the later ones are started from the finalise task.
        registerNext();
    }

    /**
     * Passes the error to the registration callback as it is; onError wraps it before calling
     * here.
     */
    protected void reportError(Error error) {
        getCallback().onError(error);
    }

    protected void deregisterAuthenticator(RegistrationRecord<SdkAuthenticator> operation) throws SecurityFactoryException, IOException, CertificateException {

        // Only entries that have both a key ID and a final challenge are acted on. Enrolment data
        // is deleted only when configuration allows it and every stored record for this AAID and
        // origin has the current message's username, or there are no records.
        if ((operation.keyId != null) && (operation.finalChallenge != null)) {

            boolean doDeleteData = false;
            AuthenticatorRecord[] records = SdkContext.getInstance().getSettings().getRecords(
                    operation.registeredAuthenticator.getAuthenticator().getAuthenticator().getAaid(), getRequest().origin);

            // For example, stored usernames alice and bob with the current username alice give
            // false, so doDeleteData stays false.
            if (isUsernameMatching(getRequest().getCurrentMessage().username, records)) {

                String dataDeletionParam = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.deleteEnrollmentData", "true");
                SdkLogger.info("Delete enrolment data extension value: " + dataDeletionParam);
                // The configured value defaults to "true"; Boolean.parseBoolean reads anything
                // other than a case-insensitive "true" as false.
                doDeleteData = Boolean.parseBoolean(dataDeletionParam);
            }

            SdkLogger.info("Deregister with internal authenticator. Authenticator keyId: " + UafMessageUtils.uafEncodeKeyId(operation.keyId));
            Authenticator sdkAuthenticator = operation.registeredAuthenticator.getAuthenticator().getSdkAuthenticator();
            // new String(keyId) turns the key ID back into the session ID string, because
            // registerWithAuthenticator stored it as that string's bytes.
            sdkAuthenticator.createKey(new String(operation.keyId), operation.finalChallenge, doDeleteData);
        }
    }

    protected void setAuthenticator(Authenticator authenticator) {
        synchronized (lock) {
            this.authenticator = authenticator;
        }
    }

    @Override
    public void onError(Authenticator authenticator, int code, String message) {
        // The authenticator is no longer cancellable. Its raw code and message are mapped through
        // ErrorMapper and reported wrapped with the current authenticator model, which ends the
        // sequence.
        setAuthenticator(null);

        ErrorMapper errorMapper = new ErrorMapper(code, message);
        int errorCode = errorMapper.getCode();
        String errorMessage = errorMapper.getMessage();
        SdkLogger.error(errorCode + ": " + errorMessage + ", AAID: " + currentAaid());
        reportError(wrapError(new Error(errorCode, errorMessage)));
    }

    /**
     * Registration does not act on this callback.
     */
    @Override
    public void onResult(Authenticator authenticator, Bundle bundle) {
    }

    @Override
    public void onMessage(Authenticator authenticator, String message) {
        // Any message from the authenticator counts as success of the current step, and its
        // content is not read; the authenticator stops being cancellable and finalisation begins.
        setAuthenticator(null);
        startFinalise();
    }

    /**
     * Registration does not act on this callback.
     */
    @Override
    public void onKeys(Authenticator authenticator, String[] aaids) {
    }

    /**
     * Returns true for null or empty records, and when every record's username equals the given
     * one; the loop stops at the first mismatch.
     */
    protected boolean isUsernameMatching(String username, AuthenticatorRecord[] records) {

        boolean differentUser = false;

        if ((records != null) && (records.length != 0)) {

            for (AuthenticatorRecord r : records) {

                if (!r.getUserName().equals(username)) {
                    differentUser = true;
                    break;
                }
            }
        }

        return !differentUser;
    }

    /**
     * The attached model is the one at registrationIndex at the time of the call.
     */
    protected Error wrapError(Error error) {
        // Wrap the error.
        return new Error(error, currentAuthenticatorModel());
    }

    /**
     * Passes the SHA-256 of the final challenge's bytes, Base64 encoded, as
     * "key.attestation.challenge". If hashing throws, the option is left out and only a log
     * records it. Base64.DEFAULT adds line breaks, so the value ends with a newline.
     */
    protected void addAttestationChallenge(Bundle authenticatorOptions) {

        byte[] challengeHash = null;

        try {
            challengeHash = CryptoUtils.computeSha256(currentAuthenticatorModel().getAuthenticationAlgorithm(), getRequest().finalChallenge.getBytes());
        }
        catch (Exception e) {
            SdkLogger.error("Error calculating final challenge hash. Android key attestation check will not be performed.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
        }

        if (challengeHash != null) {

            String challenge = Base64.encodeToString(challengeHash, Base64.DEFAULT);
            authenticatorOptions.putString("key.attestation.challenge", challenge);
        }
    }

    protected void addKeyStoreOrder(Bundle authenticatorOptions) {

        // Writes the option only when a key store order is configured; otherwise the bundle is
        // left as it is.
        String keyStoreValue = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.keyStoreOrder", null);

        if (keyStoreValue != null) {

            authenticatorOptions.putString("keyStoreOrder", keyStoreValue);
        }
    }

    /**
     * Cancels the UI of the current authenticator, if any.
     */
    @Override
    public void cancelAuthenticationUI() {

        // Read once into a local through the lock, so the null check and cancel() act on the same
        // object even if setAuthenticator(null) runs in between.
        Authenticator authenticator = getAuthenticator();

        if (authenticator != null) {

            authenticator.cancel();
        }
    }

    protected Bundle buildAuthenticatorOptions()
            throws SecurityFactoryException, IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException
    {
        // Options configured for this AAID
        Bundle authenticatorOptions = SdkFacade.getDelegate().getExtensionBundle(currentAaid());

        // Add the callers authenticator options
        Bundle callerAuthenticatorOptions = SdkFacade.getDelegate().filterBundle(currentAaid(), getRequest().extras);
        // Order sets precedence: caller extras overwrite matching AAID configuration keys through
        // putAll, and the attestation challenge and key store order written after that overwrite
        // both. OotpTimeInterval reads the merged bundle.
        authenticatorOptions.putAll(callerAuthenticatorOptions);

        OotpTimeInterval.updateFromBundle(authenticatorOptions);
        addAttestationChallenge(authenticatorOptions);
        addKeyStoreOrder(authenticatorOptions);

        return authenticatorOptions;
    }

    protected Authenticator createAuthenticator() {
        // Called several times per step; each call goes back to the current entry's SDK
        // authenticator.
        return currentRegistration().registeredAuthenticator.getAuthenticator().getSdkAuthenticator();
    }

    protected InternalOperation getSdkOperation() {
        return (InternalOperation) super.getManager();
    }

    protected void startFinalise() {

        finaliseTask = new InternalFinaliseTask();
        // A new task is made for each step, since an AsyncTask instance can run only once.
        finaliseTask.execute();
    }

    protected void registerWithAuthenticator() throws Exception {

        // Random session ID, also kept as the key ID of this registration
        String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
        currentRegistration().keyId = sessionId.getBytes();

        SdkLogger.info("Attempt to register user using authenticator with AAID: " + currentAaid());

        // Silent and OTP factors are not stored for cancelAuthenticationUI, so a UI cancel has
        // nothing to stop for them.
        Authenticator.Factor fc = createAuthenticator().getFactor();
        if ((fc != Authenticator.Factor.SILENT) && (fc != Authenticator.Factor.OTP)) {
            setAuthenticator(createAuthenticator());
        }

        // With the standard choice UI the authenticator starts here with this object as listener.
        // Otherwise the caller receives a paged authenticator built with the same options, session
        // ID and listener, and it decides when that authenticator starts.
        if (SdkContext.getInstance().getAuthenticatorChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard) {

            createAuthenticator().authenticate(sessionId, buildAuthenticatorOptions(), this);
        }
        else {

            // Paged UI Authenticator.
            RegistrationPagedUIAuthenticator pagedAuthenticator =
                    new RegistrationPagedUIAuthenticator(currentAuthenticatorModel(), createAuthenticator(), buildAuthenticatorOptions(), this, getGroup(), sessionId);
            getCallback().onPagedAuthenticatorChosen(getRequest().retryCount, pagedAuthenticator);
        }
    }

    protected RegistrationRecord<SdkAuthenticator> currentRegistration() {
        // The same index selects both the entry and the AAID, so getEntries() and getAaids() must
        // be in the same order.
        return getEntries().get(registrationIndex);
    }

    protected String currentAaid() {
        return getAaids()[registrationIndex];
    }

    protected com.qualevik.fido.client.sdk.model.Authenticator currentAuthenticatorModel() {
        return currentRegistration().registeredAuthenticator.getAuthenticator().getAuthenticator();
    }

    @Override
    protected AuthenticatorRegistration getManager() {
        // The cast in getSdkOperation requires the manager set through register to be an
        // InternalOperation.
        return getSdkOperation();
    }
}
