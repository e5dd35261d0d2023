/*
 * Registers the user through a separate UAF client app. The pending registration messages are
 * rewritten for the chosen authenticator group and handed to that client by launching
 * UafClientRegisterActivity, and the client's JSON reply comes back through
 * onUafRegistrationComplete. The reply is verified and its final challenge reconciled on an
 * AsyncTask, and the result reaches the RegistrationCallback as an authenticator list or a wrapped
 * error. A cancel through handleResponse first waits for a running finalise task; once the reply
 * has been verified, it sends a deregistration request to the same client and finishes through the
 * deregistration callbacks. The fields registered, finaliseTask and cancelCallback carry this
 * state between the calls.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.dereg.DeregistrationNotifier;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.dereg.UafClientDeregisterActivity;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ComponentRegistry;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.CancellableOperation;
import com.qualevik.fido.client.sdk.operation.UafClientManager;
import com.qualevik.fido.client.sdk.operation.RegistrationHandler;
import com.qualevik.fido.client.sdk.operation.RegistrationOperation;
import com.qualevik.fido.client.sdk.policy.PolicyMapper;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.client.ClientResponseParser;
import com.qualevik.fido.client.sdk.uaf.client.ResponseStore;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

public class ExternalClientRegistration
    extends AbstractRegistrationHandler<BaseAuthenticator>
    implements IExternalUafRegistrationCallback, IUafDeregistrationCallback
{
    /**
     * Set only after the client's reply passes verification, and it stays true even if the final
     * challenge check that follows throws, so a later cancel still deregisters.
     */
    private boolean registered = false;
    /**
     * Holds the caller's callback from handleResponse until the finalise task ends or the
     * deregistration result arrives; onUafDeregistrationComplete and onUafDeregistrationFailed
     * call it, so they rely on handleResponse having set it first.
     */
    private CancellableOperation.ErrorCallback cancelCallback;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Non-null only while a finalise task is running; handleResponse checks it to decide whether a
     * cancel must wait.
     */
    protected ExternalFinaliseTask finaliseTask;

    protected class ExternalFinaliseTask
            extends AsyncTask<Void, Void, Error>
    {
        /**
         * The raw JSON reply from the external client, parsed later in finalise.
         */
        private String responseJson;

        ExternalFinaliseTask(String responseJson) {
            this.responseJson = responseJson;
        }

        /**
         * Turns the outcome of finalise into an Error: the error carried by a
         * UafProcessingException, UNEXPECTED_ERROR for any other throwable, or NO_ERROR on
         * success. onPostExecute then receives it on the main thread.
         */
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
         * Parses the reply as a JSON array of RegistrationResponse and uses only its first
         * element; an empty array fails at response[0] and ends as UNEXPECTED_ERROR.
         */
        protected void finalise()
                throws SecurityFactoryException, IOException, InvalidKeyException,
                                                    NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException,
                                                    CertificateException, InvalidKeySpecException
        {
            RegistrationResponse[] response;
            response = gson.fromJson(responseJson, RegistrationResponse[].class);

            // Verification checks the reply against this handler's registration entries; if it
            // throws, registered stays false.
            RegistrationResponseVerifier verifier = new RegistrationResponseVerifier(response[0]);
            verifier.verify(getEntries());

            registered = true;

            // A differing fcParams is adopted only once: the first mismatch copies it into the
            // request and sets fcParamsUpdated, and any mismatch after that fails with
            // PROTOCOL_ERROR. For example, with finalChallenge "A", a reply carrying "B" changes
            // it to "B"; a later reply carrying "C" then throws.
            if (!getRequest().finalChallenge.equals(response[0].fcParams)) {
                if (getRequest().fcParamsUpdated) {

                    SdkLogger.error("External clients returned different final challenges. FC1: " + getRequest().finalChallenge + ", FC2: " + response[0].fcParams);
                    SdkLogger.info("External clients use different fcParams");

                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
                else {
                    getRequest().finalChallenge = response[0].fcParams;
                    getRequest().fcParamsUpdated = true;
                }
            }
        }

        /**
         * Clears finaliseTask first, so a cancel that arrives after this point goes straight to
         * the registered check in handleResponse. Error code 0 means success, and the entries are
         * then reported together with the request's retry count.
         */
        @Override
        protected void onPostExecute(Error error) {

            finaliseTask = null;

            SdkLogger.info("Finalise Registration post execute");

            if (error.getCode() == 0) {

                getCallback().onAuthenticatorList(getRequest().retryCount, new AuthenticatorList<>((List) getEntries()));
            }
            else {

                SdkLogger.error("Finalise registration error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                getCallback().onError(wrapError(error));
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel(), once doInBackground has
         * returned, so neither a list nor an error reaches the registration callback; only the
         * stored cancel callback is answered.
         */
        @Override
        protected void onCancelled() {

            finaliseTask = null;
            // The background work has finished, so the registered state is final here.
            handleResponse(0, null, cancelCallback);
        }
    }

    /**
     * Any exception while building or sending the request is logged with the group and reported as
     * UNEXPECTED_ERROR.
     */
    private void startRegistration() {

        try {

            RegistrationRequest[] availableRequests;
            availableRequests = buildRegistrationRequests();
            sendRegistrationRequest(availableRequests);
        }
        catch (Exception e) {

            SdkLogger.error("Exception thrown while attempting to perform registration: " + getGroup().toString());
            SdkLogger.error(SdkLogger.getStackTrace(e));
            getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    protected Error wrapError(Error error) {
        // Attach the authenticator when only a single AAID is involved.
        Error errorToReturn;

        // Zero AAIDs, like two or more, take the else branch and return the given Error instance
        // unchanged.
        if (getAaids().length == 1) {
            errorToReturn = new Error(error, AuthenticatorRegistry.getInstance().getAuthenticator(getAaids()[0]));
        }
        else {
            errorToReturn = error;
        }
        
        return errorToReturn;
    }

    /**
     * Stops any in progress flows and resets any internal context
     */
    @Override
    public void handleResponse(final int responseCode, final String responseMessage, CancellableOperation.ErrorCallback callback) {

        // While the finalise task runs, the cancel waits for it to finish. If nothing has been
        // registered yet, the cancel completes at once with a null error.
        // Otherwise the callback waits for the deregistration result.
        Error error;

        if (finaliseTask != null) {

            cancelCallback = callback;
            // cancel(false) does not interrupt doInBackground. AsyncTask then calls onCancelled,
            // which calls this method again with finaliseTask null and the stored callback, so the
            // checks below run only after finalise has settled registered.
            finaliseTask.cancel(false);
            return;
        }

        if (registered) {

            // Stored before sending, because the result arrives later in
            // onUafDeregistrationComplete or onUafDeregistrationFailed, which report through
            // cancelCallback.
            cancelCallback = callback;

            try {
                sendDeregistrationRequest(buildDeregisterAuthenticators());
                // Callback is done once deregistration comes back here.
                return;
            }
            catch (Exception e) {
                SdkLogger.error("Failed to abort registration with client: " + e.getMessage());
                SdkLogger.error(SdkLogger.getStackTrace(e));
                // If building or launching the deregistration request throws, no deregistration
                // result will come back, so the callback is answered below with this error.
                error = Error.UNEXPECTED_ERROR;
            }
        }
        else {
            error = null;
        }

        // Reached only when nothing was registered (null error) or when sending the deregistration
        // request failed.
        callback.onError(error);

    }

    /**
     * Calls the base registration, then sends the request to the external client at once; the
     * reply arrives later through the UAF callbacks.
     */
    @Override
    public void register(final AuthenticatorGroup group, final RegistrationOperation registrationOperation, final RegistrationHandler.RegistrationCallback callback) {
        super.register(group, registrationOperation, callback);
        startRegistration();
    }

    /**
     * A new task is made for each reply because an AsyncTask instance can execute only once;
     * execute must be called on the main thread.
     */
    protected void runFinaliseTask(String response)
    {
        finaliseTask = new ExternalFinaliseTask(response);
        finaliseTask.execute();
    }

    protected void sendDeregistrationRequest(List<DeregisterAuthenticator> deregisterAuthenticators) {

        String request = buildDeregistrationJson(deregisterAuthenticators);

        SdkLogger.info("Send deregistration request message to external UAF client with ID: " + getManager().getManagerName());
        SdkLogger.info("Deregistration request message: " + request);

        // This object is registered with DeregistrationNotifier before the activity starts, so the
        // result reaches onUafDeregistrationComplete or onUafDeregistrationFailed.
        DeregistrationNotifier.getInstance().setCallback(this);

        Intent intent = new Intent(SdkContext.getInstance().getContext(), UafClientDeregisterActivity.class);
        intent.putExtra(UafClientDeregisterActivity.EXTRA_DEREGISTRATION_REQUEST, request);

        // The deregistration activity takes an array of client identifiers; here the array holds
        // only the manager name of the client that did the registration.
        String[] clientId = new String[1];
        clientId[0] = getManager().getManagerName();
        intent.putExtra(UafClientDeregisterActivity.EXTRA_UAF_CLIENT_IDENTIFIERS, clientId);
        // FLAG_ACTIVITY_NEW_TASK allows startActivity to be called from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkContext.getInstance().getContext().startActivity(intent);
    }

    protected void sendRegistrationRequest(RegistrationRequest[] registrationRequests) {

        SdkLogger.info("Send registration request message to external UAF client: " + getManager().getManagerName());
        String requestMessage = gson.toJson(registrationRequests);
        SdkLogger.info("Registration request message: " + requestMessage);

        // This object is registered with RegistrationCallbackHolder before
        // UafClientRegisterActivity starts, so the client's reply is delivered to
        // onUafRegistrationComplete or onUafRegistrationFailed.
        RegistrationCallbackHolder.getInstance().setCallback(this);

        Intent intent = new Intent(SdkContext.getInstance().getContext(), UafClientRegisterActivity.class);
        intent.putExtra(UafClientRegisterActivity.EXTRA_REGISTRATION_REQUEST, requestMessage);
        // Unlike deregistration, this activity takes a single client identifier string.
        intent.putExtra(UafClientRegisterActivity.EXTRA_UAF_CLIENT_IDENTIFIER, getManager().getManagerName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SdkContext.getInstance().getContext().startActivity(intent);
    }

    /**
     * Builds a deregister request to send to the external clients
     *
     * @return The deregister request as json.
     */
    protected String buildDeregistrationJson(List<DeregisterAuthenticator> deregisterAuthenticators) {

        // The header copies appID and serverData from the current registration message and sets op
        // to Dereg; no challenge is carried.
        DeregistrationRequest deregistrationRequest = new DeregistrationRequest();
        RegistrationRequest registrationRequest = getRequest().getCurrentMessage();
        deregistrationRequest.header = new OperationHeader();
        deregistrationRequest.header.appID = registrationRequest.header.appID;
        deregistrationRequest.header.serverData = registrationRequest.header.serverData;

        // Without version support, upv is parsed from the external client's reported UAF version;
        // the cast requires the manager to be a UafClientManager.
        if (ClientResponseParser.isVersionSupported()) {
            deregistrationRequest.header.upv = registrationRequest.header.upv;
        } else {
            deregistrationRequest.header.upv = ClientResponseParser.parseUpv(((UafClientManager) getManager()).getUafVersion());
        }

        deregistrationRequest.header.op = Operation.Dereg;

        // toArray fills the presized array, so authenticators holds one element per list entry in
        // list order; an empty list gives an empty array.
        deregistrationRequest.authenticators = new DeregisterAuthenticator[deregisterAuthenticators.size()];
        deregistrationRequest.authenticators = deregisterAuthenticators.toArray(deregistrationRequest.authenticators);

        // Serialised as a one-element JSON array, the same array form the registration request
        // uses.
        DeregistrationRequest[] array = {deregistrationRequest};
        return gson.toJson(array);
    }

    /**
     * Builds one outgoing request per pending message. Each keeps its challenge and username,
     * takes the extensions that ComponentRegistry allows, and gets a policy mapped from the group
     * alone, so every request carries an equal policy.
     */
    protected RegistrationRequest[] buildRegistrationRequests() {

        RegistrationRequest[] sourceRequests = getRequest().messages;
        RegistrationRequest[] requests = new RegistrationRequest[sourceRequests.length];

        for (int i=0; i < sourceRequests.length; i++) {

            RegistrationRequest request = new RegistrationRequest();
            // This is the same header object as the source, so the upv and exts set below also
            // change the entries in getRequest().messages.
            request.header = sourceRequests[i].header;

            if (!ClientResponseParser.isVersionSupported()) {
                request.header.upv = ClientResponseParser.parseUpv(((UafClientManager) getManager()).getUafVersion());

                // A null result from parseUpv stops the build with UNSUPPORTED_VERSION before any
                // request is sent.
                if (request.header.upv == null) {
                    throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
                }
            }

            request.header.exts = ComponentRegistry.getRegistry().filterExtensions(sourceRequests[i].header.exts);
            request.challenge = sourceRequests[i].challenge;
            request.username = sourceRequests[i].username;

            request.policy = PolicyMapper.map(getGroup());

            requests[i] = request;
        }
        return requests;
    }

    /**
     * Makes one DeregisterAuthenticator per registration entry, in entry order, pairing the
     * entry's AAID with its key ID encoded by UafMessageUtils.uafEncodeKeyId.
     */
    protected List<DeregisterAuthenticator> buildDeregisterAuthenticators() {

        List<DeregisterAuthenticator> deregisterAuthenticators = new ArrayList<>();

        for (RegistrationRecord<BaseAuthenticator> operation : getEntries()) {

            DeregisterAuthenticator deregisterAuthenticator = new DeregisterAuthenticator();
            deregisterAuthenticator.aaid = operation.registeredAuthenticator.getAuthenticator().getAuthenticator().getAaid();
            deregisterAuthenticator.keyID = UafMessageUtils.uafEncodeKeyId(operation.keyId);
            deregisterAuthenticators.add(deregisterAuthenticator);
        }

        return deregisterAuthenticators;
    }

    /**
     * A successful deregistration ends the cancel with a null error, the same result
     * handleResponse gives when nothing was registered.
     */
    @Override
    public void onUafDeregistrationComplete() {
        cancelCallback.onError(null);
    }

    /**
     * The client's numeric code and message go to the cancel callback as a new Error, without
     * wrapError.
     */
    @Override
    public void onUafDeregistrationFailed(int errorCode, String errorMessage) {

        SdkLogger.error("UAF deregistration on external UAF clients failed. Code: " + errorCode + ", Message: " + errorMessage);
        cancelCallback.onError(new Error(errorCode, errorMessage));
    }

    @Override
    public void onUafRegistrationComplete(String response) {
        SdkLogger.info("UAF registration on external UAF client succeeded.");
        // The raw reply is stored under the client's manager name before finalising, so it is kept
        // even if verification later fails.
        ResponseStore.getInstance().store(getManager().getManagerName(), response);
        runFinaliseTask(response);
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        // A client failure skips finalisation and goes to the registration callback, with the
        // authenticator attached when only one AAID is involved.
        SdkLogger.error("UAF registration on external UAF client failed. Code: " + error.getCode() + ", Message: " + error.getMessage());
        getCallback().onError(wrapError(error));
    }
}
