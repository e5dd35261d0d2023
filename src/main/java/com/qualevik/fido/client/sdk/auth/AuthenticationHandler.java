/*
 * Drives one UAF authentication from policy to response message. The public startAuthentication
 * stores the context, policy and listener, then picks an authenticator set itself or asks the
 * relying-party app through chooseAuthenticator. The private startAuthentication groups the chosen
 * set by manager, prepares the account manager and policy map, and runs the groups one at a time.
 * Each group's manager calls back into onAuthenticatorList, onError or the other listener methods.
 * SDK extensions are generated once, either before the first Embedded or ADoS group or after the
 * last group. An AUTHENTICATOR_ACCESS_DENIED error from a non-local authenticator makes the
 * handler retry the same set with another manager of a different protocol family.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ComponentRegistry;
import com.qualevik.fido.client.sdk.extension.ExtensionEvent;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.policy.OperationContext;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.operation.AuthenticationOperation;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.RegisteredAuthenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard Authentication Handler class.
 *
 */
class AuthenticationHandler implements CancellableAuthentication, AuthenticationOperation.AuthenticationCallback2, IChooseAuthenticatorCallback {

    /**
     * HTML escaping is off, so characters such as '<' and '=' appear literally in the response
     * JSON.
     */
    protected Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Shared per-run state: the groups, the current group index, and the collected results that
     * form the final message.
     */
    protected AuthenticationState context;
    protected AuthenticationEventListener callback;
    protected OperationContext policy;

    /**
     * Recorded on the first manager switch, so onError can restore the authenticator's original
     * manager if every alternative fails.
     */
    private AuthenticatorRegistration initialManager;
    private List<AuthenticatorRegistration> alternativeManagers;
    /**
     * Index into alternativeManagers; it persists across restarts, so each failure moves on to the
     * next alternative.
     */
    private int managerIndex;
    /**
     * Volatile so that a cancel request made on another thread is seen by runNextStep.
     */
    private volatile boolean cancelPending;
    /**
     * Once true it stays true for this handler, including across restarts after a manager switch,
     * so extensions run at most once.
     */
    private boolean extensionsDone;
    private boolean authInProgress;
    /**
     * Kept so onError can restart with the same set after switching manager.
     */
    private Authenticator[] authenticators;

    /**
     * The steps run in a fixed order: validate the set, group it, allocate results, prepare
     * accounts, build the policy map, check ADoS, then run. Failures go to the listener instead of
     * being thrown.
     */
    private void startAuthentication(Authenticator[] set) {
        try {

            this.authenticators = set;
            UafMessageUtils.validateAuthenticatorSet(set, policy.getAuthenticatorSets());

            // Determine whether transaction or non-transaction authentication.
            AuthenticatorGroup.OperationType operationType = AuthenticatorGroup.OperationType.NonTransactionOperation;
            // Any non-empty transaction array makes this a transaction operation.
            if (context.getCurrentMessage().transaction != null
                    && context.getCurrentMessage().transaction.length > 0) {
                operationType = AuthenticatorGroup.OperationType.TransactionOperation;
            }

            // Group authenticators by authentication manager.
            context.authenticatorGroups = AuthenticatorGroup.groupAuthenticators(set, operationType);

            // Allocate response list.
            context.wrappers = new ArrayList<>(context.authenticatorGroups.size());

            // Prepare the account manager for the current authentication.
            context.accountManager.persistAuthenticators(context.authenticatorGroups, context.appId);
            // Set policy map.
            context.policyMap = this.policy.createPolicyMap(set);

            // Must follow grouping, since it reads context.authenticatorGroups.
            checkAdosAllowed(context);

            // Start asynchronous processing.
            runNextStep();

        } catch (UafProcessingException e) {
            SdkLogger.error("Exception thrown while attempting to initialise authentication. Error: [" + e.getError() + "]");
            this.callback.onUafAuthenticationFailed(e.getError());
        } catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to initialise authentication.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            this.callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * For an Embedded or ADoS group, extensions are generated first and this method then runs
     * again from the completion callback. Otherwise a pending cancel ends the run with
     * USER_CANCELLED, or the group's manager starts and reports back to this handler.
     */
    private void runNextStep() {
        AuthenticatorRegistration.AuthenticatorType type = context.getCurrentGroup().getManager().getProtocolFamily();
        if (!extensionsDone && (type == AuthenticatorRegistration.AuthenticatorType.Embedded
                || type == AuthenticatorRegistration.AuthenticatorType.ADoS)) {
            ComponentRegistry.getRegistry().handleEvent(context, new ExtensionEvent() {
                @Override
                public void onComplete(Exception e) {
                    if (e != null) {
                        SdkLogger.error("Exception thrown while generating SDK extensions.");
                        SdkLogger.error(SdkLogger.getStackTrace(e));
                        onError(Error.UNEXPECTED_ERROR);
                    } else {
                        extensionsDone = true;
                        runNextStep();
                    }
                }
            });
        } else {
            if (cancelPending) {
                SdkLogger.debug("Process pending cancel request. Return user cancel.");
                onError(Error.USER_CANCELLED);
            } else {

                context.getCurrentGroup().getManager().startAuthentication(context.getCurrentGroup(), context, this);
                authInProgress = true;
            }
        }
    }

    /**
     * An alternative is any registered manager that knows this AAID but belongs to a different
     * protocol family from the failing manager.
     */
    protected List<AuthenticatorRegistration> findAlternativeManagers(RegisteredAuthenticator authenticator, AuthenticatorRegistration manager) {
        List<AuthenticatorRegistration> result = new ArrayList<>();
        com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry registry = com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance();
        for (AuthenticatorRegistration mgr : registry.getManagers()) {
            if (mgr.getAuthenticator(authenticator.getAuthenticator().getAuthenticator().getAaid()) != null) {
                if (mgr.getProtocolFamily() != manager.getProtocolFamily()) {
                    SdkLogger.debug("Alternative Manager: " + mgr.getManagerName());
                    result.add(mgr);
                }
            }
        }
        return result;
    }

    protected void chooseAuthenticatorSet() {
        // A count other than one (zero, or for example three sets) or the always-allow setting
        // hands the choice to the relying-party app. A single set starts directly.
        if (policy.getAuthenticatorSets().length != 1 || isChoiceAlwaysAllowed()) {
            SdkLogger.debug(policy.getAuthenticatorSets().length + " authenticator set(s) found. Return choice to RP app.");
            context.callback.chooseAuthenticator(policy.getAuthenticatorSets(), this);
        } else {
            SdkLogger.debug("Policy filtering resulted in one authentication set.");
            startAuthentication(policy.getAuthenticatorSets()[0]);
        }
    }

    @Override
    public void onAuthenticatorList(int operationType, AuthenticatorList<AuthenticatorEntry> entries) {
        try {
            authInProgress = false;
            // Collate responses in order to generate final message.
            context.wrappers.add(entries);

            // Next step.
            context.currentIndex++;

            // Check if all authenticator groups have been processed.
            if (context.currentIndex >= context.authenticatorGroups.size()) {

                // Generate extensions if not yet done.
                if (!extensionsDone) {
                    ComponentRegistry.getRegistry().handleEvent(context, new ExtensionEvent() {
                        @Override
                        public void onComplete(Exception e) {
                            if (e != null) {
                                SdkLogger.error("Exception thrown while generating SDK extensions.");
                                SdkLogger.error(SdkLogger.getStackTrace(e));
                                onError(Error.UNEXPECTED_ERROR);
                            } else {
                                extensionsDone = true;
                                completeAuthentication();
                            }
                        }
                    });
                } else {
                    if (context.extensions != null) {
                        ComponentRegistry.getRegistry().handleMessage(context);
                    }
                    // Complete authentication.
                    completeAuthentication();
                }
            } else {
                runNextStep();
            }
        } catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to complete authentication.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            onError(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Throws ADOS_COMPATIBILITY_ERROR when any group is ADoS and the context disallows ADoS; the
     * first authenticator of that manager is named in the log.
     */
    protected void checkAdosAllowed(AuthenticationState context) {
        for (AuthenticatorGroup group : context.authenticatorGroups) {
            if ((group.getManager().getProtocolFamily() == AuthenticatorRegistration.AuthenticatorType.ADoS) && (context.adosAllowed == false)) {
                Authenticator authenticator = group.getManager().getAllAuthenticators()[0].getAuthenticator().getAuthenticator();
                String authenticatorInfo = "'" + authenticator.getTitle() + "' (AAID: " + authenticator.getAaid() + ')';
                SdkLogger.error("Attempted to authenticate an ADoS authenticator, " + authenticatorInfo + ", using the deprecated version of IFidoSdk.authenticate.");
                throw new UafProcessingException(Error.ADOS_COMPATIBILITY_ERROR);
            }
        }
    }

    /**
     * Public entry point; every throwable is caught and reported to the listener as a failure.
     */
    @Override
    public void startAuthentication(AuthenticationState context, OperationContext policy, AuthenticationEventListener callback) {

        try {
            this.context = context;
            this.callback = callback;
            this.policy = policy;

            // Choose the relevant authentication operation.
            chooseAuthenticatorSet();

        } catch (UafProcessingException e) {
            SdkLogger.error("Authentication failed. Error: [" + e.getError() + "]");
            callback.onUafAuthenticationFailed(e.getError());
        } catch (Throwable e) {
            SdkLogger.error("Exception thrown during registration");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    public void onCancel() {
        onError(Error.USER_CANCELLED);
    }

    /**
     * A successful manager switch resets the context and restarts with the remembered set.
     * Otherwise, after an earlier switch, the authenticator gets its initial manager back before
     * the failure is reported.
     */
    @Override
    public void onError(Error error) {
        authInProgress = false;

        if (switchManager(error)) {
            SdkLogger.debug("Re-authenticate now...");
            this.context.reset();
            startAuthentication(authenticators);
        } else {

            if (initialManager != null && error.getAuthenticator() != null) {
                SdkLogger.debug("Reset authenticator to initial auth manager & return error.");
                RegisteredAuthenticator authenticator = com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().getEntry(error.getAuthenticator());
                if (authenticator != null) {
                    authenticator.setManager(initialManager);
                    com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().register(authenticator);
                }
            }

            SdkLogger.debug("***************************");
            SdkLogger.debug("SDK UAF AUTHENTICATE FAILED");
            SdkLogger.debug("***************************");
            callback.onUafAuthenticationFailed(error);
        }
    }

    /**
     * Each call is logged as a failed attempt and forwarded to the listener; authentication
     * continues.
     */
    @Override
    public void onAuthenticated(Authenticator authenticator, Bundle bundle) {
        SdkLogger.debug("***********************************");
        SdkLogger.debug("SDK UAF AUTHENTICATE FAILED ATTEMPT");
        SdkLogger.debug("***********************************");
        SdkLogger.debug("AAID: " + authenticator.getAaid() + ", Params: " + bundle);
        this.callback.onAuthenticationAttemptFailed(authenticator, bundle);
    }

    /**
     * A switch happens only for AUTHENTICATOR_ACCESS_DENIED on a non-local authenticator found in
     * the registry. With two alternatives, the first denial uses index 0 and the second uses index
     * 1. The third raises the index to 2, which is out of range, so it returns false.
     */
    protected boolean switchManager(Error error) {
        boolean switched = false;
        SdkLogger.debug("Native auth binding problem?");
        if (error != null) {
            if (error.getAuthenticator() != null) {
                if (!com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().isLocalAuthenticator(error.getAuthenticator())) {
                    if (error.getCode() == Error.AUTHENTICATOR_ACCESS_DENIED.getCode()) {
                        RegisteredAuthenticator authenticator = com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().getEntry(error.getAuthenticator());
                        if (authenticator == null) {
                            return false;
                        }
                        if (alternativeManagers == null) {
                            SdkLogger.debug("Initial Manager: " + authenticator.getManager().getManagerName());
                            initialManager = authenticator.getManager();
                            alternativeManagers = findAlternativeManagers(authenticator, initialManager);
                            managerIndex = 0;
                        } else {
                            SdkLogger.debug("Next Manager...");
                            managerIndex++;
                        }
                        if (managerIndex < alternativeManagers.size()) {
                            SdkLogger.debug("Maybe. Try Manager: " + alternativeManagers.get(managerIndex).getManagerName());
                            authenticator.setManager(alternativeManagers.get(managerIndex));
                            com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().register(authenticator);
                            switched = true;
                        }
                    }
                }
            }
        }

        if (!switched) {
            SdkLogger.debug("No.");
        }
        return switched;
    }

    @Override
    public void cancelAuthenticationUI() {
        SdkLogger.debug("Cancel request received");
        // Before grouping there is no current manager, so the request is ignored. During a manager
        // call the request is forwarded to it; between calls it is stored for the next
        // runNextStep.
        if (context != null && context.authenticatorGroups != null) {
            AuthenticatorRegistration manager = this.context.getCurrentGroup().getManager();
            if (manager != null) {
                if (authInProgress) {
                    SdkLogger.debug("Authentication in progress, cancel it.");
                    manager.cancelAuthenticationUI();
                } else {
                    SdkLogger.debug("Authentication not in progress, log cancel request.");
                    cancelPending = true;
                }
            }
        }
    }

    /**
     * Flattens the assertions of all groups, in group order, into a single AuthenticationResponse
     * serialised as a one-element JSON array.
     */
    protected String buildResponseMessage() {
        SdkLogger.debug("Create authentication response message");
        List<AuthenticatorSignAssertion> assertions = new ArrayList<>();
        for (AuthenticatorList<AuthenticatorEntry> entries : context.wrappers) {
            for (AuthenticatorEntry entry : entries.getAuthenticators()) {
                assertions.add(entry.assertion);
            }
        }
        AuthenticationResponse[] responses = {AuthenticationResponseFactory.create(context.getCurrentMessage(), context.finalChallenge, assertions)};
        return gson.toJson(responses);
    }

    protected boolean isChoiceAlwaysAllowed() {
        // Boolean.parseBoolean gives true only for "true" in any letter case; the setting defaults
        // to "false".
        return Boolean.parseBoolean(SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.alwaysAllowAuthenticatorChoice", "false"));
    }

    @Override
    public void onUserLockWarning() {
        SdkLogger.debug("*****************************");
        SdkLogger.debug("ONE ATTEMPT UNTIL USER LOCKED");
        SdkLogger.debug("*****************************");
        callback.onUserLockWarning();
    }

    protected void completeAuthentication() {
        String response = buildResponseMessage();
        SdkLogger.debug(response);
        SdkLogger.debug("*****************************");
        SdkLogger.debug("SDK UAF AUTHENTICATE COMPLETE");
        SdkLogger.debug("*****************************");
        callback.onUafAuthenticationComplete(response);
    }

    // Methods from IChooseAuthenticatorCallback
    @Override
    public void onChooseAuthenticatorComplete(Authenticator[] set) {
        // A null set means the user cancelled the selection, reported as USER_CANCELLED.
        if (set == null) {
            SdkLogger.error("User cancelled authenticator selection");
            callback.onUafAuthenticationFailed(Error.USER_CANCELLED);
        } else {
            SdkLogger.debug("User selected authenticator with AAID: " + set[0].getAaid());
            startAuthentication(set);
        }
    }

    @Override
    public void onPagedAuthenticatorChosen(int index, AuthenticationPagedUIAuthenticator p) {

    }

    @Override
    public void onChooseAuthenticatorComplete(Authenticator[][] authenticatorSet) {
        throw new UnsupportedOperationException("This operation must only be called in paged UI mode.");
    }

    @Override
    public void onChooseAuthenticatorFailed(String error) {
        // A null message becomes "", so neither the log nor the error text shows "null".
        if (error == null) {
            error = "";
        }
        SdkLogger.error("Unexpected error choosing authenticators. Message: " + error);
        this.callback.onUafAuthenticationFailed(new Error(Error.UNEXPECTED_ERROR.getCode(), error));
    }

}
