/*
 * Runs one UAF registration at a time. A public register call validates the request, resets
 * per-operation state and starts a background task. That task parses the request message, builds
 * the final challenge and filters authenticators by policy. If the checks pass, a RegistrationFlow
 * takes over on the main thread and talks to the chosen authenticator. Results and failures reach
 * the caller through the CallbackDelegate stored in the shared registration context. The running
 * flag is set before the task starts and cleared on each terminal path, so a register call made
 * while it is set does nothing.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.UserRetriesCounter;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.operation.CallbackDelegate;
import com.qualevik.fido.client.sdk.policy.AuthenticatorRegConverter;
import com.qualevik.fido.client.sdk.policy.OperationContext;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.asm.AsmPropertyStore;
import com.qualevik.fido.client.sdk.uaf.keystore.KeyPairStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UafRegistrationClient implements IUafCancellableClientOperation, Registrable {
    /**
     * Per-operation state shared by the task and the flow: callbacks, parsed messages, selected
     * index, origin and final challenge. Each new registration replaces it.
     */
    private com.qualevik.fido.client.sdk.operation.RegistrationOperation registrationContext;
    /**
     * Set only once the checks succeed, so cancelAuthenticationUI has no effect before then.
     */
    private RegistrationClientOperation authenticatorOperation;
    /**
     * HTML escaping is off, so characters such as <, > or = in the origin or challenge appear
     * as-is in the final challenge JSON rather than as unicode escapes.
     */
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Guards against overlapping registrations. It is set in startRegistration and cleared by the
     * task's failure paths, the flow callbacks or cancellation.
     */
    private boolean running = false;
    private RegistrationTask pendingTask;

    /**
     * Starts a fresh context with a new retries counter and empties the process-wide key pair and
     * ASM property stores, so nothing from an earlier operation carries into this one. Must run
     * before the task is created, because the task reads registrationContext.
     */
    private void prepareRegistration(CallbackDelegate callback, boolean isExtendedCallback) {
        pendingTask = null;
        authenticatorOperation = null;
        registrationContext = new com.qualevik.fido.client.sdk.operation.RegistrationOperation();
        registrationContext.callbacks = callback;
        registrationContext.extendedCallback = isExtendedCallback;
        registrationContext.callbackState = new UserRetriesCounter();
        KeyPairStore.getInstance().clear();
        AsmPropertyStore.getInstance().clear();
    }

    private void startRegistration(String authenticationRequest, Bundle aaidFilter,
                                   CallbackDelegate callbacks, boolean isExtendedCallback) {
        SdkLogger.info("**********************");
        SdkLogger.info("SDK UAF REGISTER START");
        SdkLogger.info("**********************");

        // While a registration is in progress the call is ignored and no callback fires, so the
        // caller gets no failure for the rejected attempt.
        if (!running) {
            SdkLogger.info("Async task not running, go ahead...");

            // Validation and the initialisation check report through the new callbacks directly,
            // leaving any context from a previous run untouched.
            if (!validateRequest(authenticationRequest, callbacks)) {
                return;
            }

            if (!SdkContext.getInstance().isInitialised()) {
                callbacks.onUafRegistrationFailed(Error.SDK_NOT_INITIALISED);

            } else {
                prepareRegistration(callbacks, isExtendedCallback);
                pendingTask = new RegistrationTask(authenticationRequest, aaidFilter);
                // Set before execute so that a register call made while the task is still queued
                // is already rejected.
                running = true;
                pendingTask.execute();
            }

        } else {
            SdkLogger.info("Async task running, do nothing.");
        }
    }

    /**
     * Only a null request is rejected here, with UNEXPECTED_ERROR. An empty or malformed string
     * passes and fails later in the background checks.
     */
    private boolean validateRequest(String authenticationRequest, CallbackDelegate callbacks) {
        if (authenticationRequest == null) {
            SdkLogger.error("authenticationRequest is null");
            callbacks.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
            return false;
        }

        return true;
    }

    @Override
    public void register(String authenticationRequest, Bundle aaidFilter,
                         IUafRegistrationCallback registrationCallback) {
        // A null callback throws instead of failing through a callback, since there would be
        // nothing to report to.
        if (registrationCallback == null) {
            throw new NullPointerException("registrationCallback is null");
        }
        startRegistration(authenticationRequest, aaidFilter, new CallbackDelegate(registrationCallback), false);
    }

    @Override
    public void register(String authenticationRequest, Bundle aaidFilter,
                         IUafRegistrationExCallback registrationCallback) {
        if (registrationCallback == null) {
            throw new NullPointerException("registrationCallback is null");
        }
        startRegistration(authenticationRequest, aaidFilter, new CallbackDelegate(registrationCallback), true);
    }

    /**
     * Delegates to the active flow. Before the checks finish, or after an early failure, this does
     * nothing.
     */
    @Override
    public void cancelAuthenticationUI() {
        if (authenticatorOperation != null) {
            authenticatorOperation.cancelAuthenticationUI();
        }
    }

    /**
     * Runs the message checks off the main thread, then onPostExecute runs on the main thread,
     * where the flow is started. policyResult carries the filtered authenticators from the first
     * phase to the second.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, Error> {
        private final String request;
        private final Bundle extras;
        private OperationContext policyResult;

        RegistrationTask(String request, Bundle extras) {
            this.request = request;
            this.extras = extras;
        }

        /**
         * Returns NO_ERROR or the error to report. A UafProcessingException yields its own error.
         * Any other throwable yields UNEXPECTED_ERROR, including a ClassCastException if the
         * parsed messages are not registration requests.
         */
        protected Error runRegistrationChecks(Void... params) {
            AuthenticatorRegConverter converter = SdkContext.getInstance().getAuthenticatorRegConverter();
            SdkLogger.info("Register: " + request);

            try {
                UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(request,
                        UafMessageUtils.OpDirection.Request, Operation.Reg, true);
                // At least one registration message is required. Zero messages give
                // PROTOCOL_ERROR.
                if (messages.length == 0) {
                    SdkLogger.error("Invalid number of UAF messages in the request.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                registrationContext.messages = (RegistrationRequest[]) messages;
                // When the request holds several messages, only the one at this index is processed
                // from here on.
                registrationContext.messageIndex =
                        UafMessageUtils.getMostPreferredMessageIndex(registrationContext.messages);
                registrationContext.extras = extras;
                RegistrationRequest msg = registrationContext.getCurrentMessage();

                UafMessageUtils.processOneShotMessage(msg);
                SdkFacade.initialize(msg.header.exts);

                // A non-empty appID in the header becomes the origin. A null or empty one falls
                // back to the calling application's facet ID.
                registrationContext.origin = (msg.header.appID != null && msg.header.appID.length() != 0)
                        ? msg.header.appID : UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
                registrationContext.finalChallenge = UafMessageUtils.createFinalChallenge(registrationContext.origin,
                        msg.challenge, gson);

                // Policy filtering runs first over all registered authenticators, then the result
                // is narrowed against the request message itself. An empty final set fails with
                // NO_SUITABLE_AUTHENTICATOR.
                policyResult = converter.filterByPolicy(AuthenticatorRegistry.getInstance().getAuthenticators(),
                        msg.policy, registrationContext.origin, null, null);
                policyResult = converter.filterByRequest(policyResult, msg);

                if (policyResult.getAuthenticators().length == 0) {
                    SdkLogger.error("No suitable authenticators found.");
                    throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
                }

            } catch (UafProcessingException e) {
                SdkLogger.error("Registration failed. Error: [" + e.getError() + "]");
                return e.getError();

            } catch (Throwable t) {
                SdkLogger.error("Exception thrown during registration");
                SdkLogger.error(SdkLogger.getStackTrace(t));
                return Error.UNEXPECTED_ERROR;
            }

            return Error.NO_ERROR;
        }

        /**
         * Clears pendingTask first. If the retries counter reports zero remaining,
         * USER_LOCKED_ON_SERVER is reported even when the checks passed. Otherwise a zero error
         * code starts the authenticator flow. Any other code is passed to the caller after running
         * is cleared.
         */
        protected void onChecksFinished(Error error) {
            pendingTask = null;
            SdkLogger.info("Registration filter authenticators post execute");
            if (registrationContext.callbackState.getRemaining() == 0) {
                running = false;
                registrationContext.callbacks.onUafRegistrationFailed(Error.USER_LOCKED_ON_SERVER);
            } else {
                if (error.getCode() == 0) {
                    registerWithAuthenticator();
                } else {
                    SdkLogger.error("Filter authenticators error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                    running = false;
                    registrationContext.callbacks.onUafRegistrationFailed(error);
                }
            }
        }

        /**
         * Stores the flow before starting it so that cancelAuthenticationUI can reach it while it
         * runs. Each of the three callbacks clears running, and onFinished does so without
         * notifying the caller.
         */
        private void registerWithAuthenticator() {
            authenticatorOperation = new RegistrationFlow();
            authenticatorOperation.start(registrationContext, policyResult, new OperationCallback() {
                @Override
                public void onFinished() {
                    running = false;
                }

                @Override
                public void onUafRegistrationComplete(String message) {
                    running = false;
                    registrationContext.callbacks.onUafRegistrationComplete(message);
                }

                @Override
                public void onUafRegistrationFailed(Error error) {
                    running = false;
                    registrationContext.callbacks.onUafRegistrationFailed(error);
                }
            });
        }

        @Override
        protected Error doInBackground(Void... params) {
            return runRegistrationChecks(params);
        }

        /**
         * Cancellation clears both flags so a later register call can start, but sends nothing to
         * the caller.
         */
        @Override
        protected void onCancelled() {
            running = false;
            pendingTask = null;
        }

        @Override
        protected void onPostExecute(Error result) {
            onChecksFinished(result);
        }
    }
}
