/*
 * Drives a UAF registration across one or more authenticator sets. start hands the policy's sets
 * to the chooseAuthenticator callback, and the answer reaches processAuthenticatorSets. That
 * method validates restricted choices, runs the extension event and then initialise, which creates
 * one RegistrationOperation per set and starts every set. Each group completion moves its set on
 * to the next group, and the first set to complete all its groups finishes the flow. buildResponse
 * and recordAssertions then read that set through currentIndex. A failure aborts the first group
 * of each set in turn before reporting to the listener.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ComponentRegistry;
import com.qualevik.fido.client.sdk.extension.ExtensionEvent;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.CancellableOperation;
import com.qualevik.fido.client.sdk.operation.RegistrationOperation;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;

import java.util.ArrayList;
import java.util.List;

class RegistrationFlow extends FlowBase {

    /**
     * Set when a set completes or when a failure other than user cancellation occurs. Once set,
     * onAuthenticatorGroupComplete and onOperationFailed do nothing.
     */
    private volatile boolean finished;
    private RegistrationOperation[] states;
    private RegistrationPagedUIAuthenticator[] pagedAuthenticators;
    /**
     * Counts the sets whose paged UI authenticator has been reported. Once it equals the number of
     * sets, the batch is delivered and later reports go out one by one.
     */
    private volatile int readyCount;
    private Authenticator[][] authenticatorSets;
    /**
     * Index of the set that last reported a completed group; currentState() reads it.
     */
    private int currentIndex;
    /**
     * Position in the sequential abort chain, reset to 0 for each failure.
     */
    private int abortIndex;
    private Error failure;
    
    private void startAuthenticator(
        int index
    ) {
        // Starts the set's current group through that group's manager, passing the operation and
        // this flow.
        states[index].getCurrentGroup().getManager().startRegistration(states[index].getCurrentGroup(), states[index], this);
    }
    
    private void initialise() {
        try {
            readyCount = 0;
            finished = false;
            int size = authenticatorSets.length;
            states = new RegistrationOperation[size];
            pagedAuthenticators = new RegistrationPagedUIAuthenticator[size];
            for (int index = 0; index < size; index++) {
                states[index] = new RegistrationOperation(context);
                states[index].retryCount = index;
                // Groups are formed as non-transaction operations, and wrappers is sized to hold
                // one completed list per group.
                states[index].authenticatorGroups = AuthenticatorGroup.groupAuthenticators(authenticatorSets[index], AuthenticatorGroup.OperationType.NonTransactionOperation);
                states[index].wrappers = new ArrayList<>(states[index].authenticatorGroups.size());
                // Sets are started inside the loop, so if one set throws, the failure is reported
                // while the earlier sets are already running.
                startAuthenticator(index);
            }
        }
        catch (UafProcessingException e) {
            SdkLogger.error("Exception thrown while attempting to initialise registration. Error: [" + e.getError() + "]");
            listener.onUafRegistrationFailed(e.getError());
        }
        catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to initialise registration.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            listener.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    private RegistrationOperation currentState() {
        return states[currentIndex];
    }

    @Override
    protected void start() {
        com.qualevik.fido.client.sdk.policy.PolicyResultProcessor.process(policyResult);
        this.context.callbacks.chooseAuthenticator(policyResult.getAuthenticatorSets(), this);
    }

    @Override
    public void onAuthenticatorGroupComplete(
        int index,
        final AuthenticatorList<RegistrationRecord> authenticatorList
    ) {
        if (!finished) {
            try {
                // currentIndex follows the reporting set, so currentState() below refers to it.
                currentIndex = index;
                currentState().wrappers.add(authenticatorList);
                currentState().currentIndex++;
                // Groups run one after another within a set, and the flow finishes only after the
                // last group reports. For a set with two groups, the first completion raises the
                // counter to 1 and starts the second group; the second completion raises it to 2
                // and finishes.
                if (currentState().currentIndex < currentState().authenticatorGroups.size()) {
                    startAuthenticator(index);
                } else {
                    finished = true;
                    finish();
                }
            } catch (Exception e) {
                SdkLogger.error("Exception thrown while attempting to complete registration.");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                onOperationFailed(Error.UNEXPECTED_ERROR);
            }
        }
    }

    @Override
    public void onPagedUIAuthenticatorReady(
        int index,
        RegistrationPagedUIAuthenticator registrationPagedUIAuthenticator
    ) {
        // Until every set has reported, UI authenticators are collected by set index and delivered
        // together once the count reaches the number of sets. An index of -1 is neither stored nor
        // counted, but still triggers that check. After the batch, each update is sent alone with
        // its index and the extra true flag.
        if (readyCount < authenticatorSets.length) {
            if (index != -1) {
                pagedAuthenticators[index] = registrationPagedUIAuthenticator;
                readyCount++;
            }
            if (readyCount == authenticatorSets.length) {
                context.callbacks.onPagedUIAuthenticatorsReady(
                    new PagedUIAuthenticators(
                        pagedAuthenticators,
                        false
                    )
                );
            }
        } else {
            context.callbacks.onPagedUIAuthenticatorsReady(
                new PagedUIAuthenticators(
                    new PagedUIAuthenticator[]{registrationPagedUIAuthenticator},
                    false,
                    true,
                    index
                )
            );
        }
    }

    @Override
    public void onOperationFailed(
        com.qualevik.fido.client.sdk.core.Error error
    ) {
        if (!finished) {
            // A user cancellation leaves finished false, so the flow still accepts later
            // completions and failures; any other error ends it.
            if (error.getCode() != Error.USER_CANCELLED.getCode()) {
                finished = true;
            }
            failure = error;
            // Each failure overwrites the stored one and restarts the abort chain from the first
            // set.
            abortIndex = 0;
            abort();
        }
    }

    protected void processAuthenticatorSets(
        Authenticator[][] authenticatorSets,
        boolean configReceived
    ) {
        try {
            if (configReceived) {
                // Only a caller-restricted choice is checked against the policy's sets. Any
                // exception from validation or from the registry call is reported through the
                // listener below.
                UafMessageUtils.validateAuthenticatorSets(authenticatorSets, policyResult.getAuthenticatorSets());
            }
            this.authenticatorSets = authenticatorSets;
            // initialise runs only from the extension event's completion, so no authenticator
            // starts until extensions have been generated without error.
            ComponentRegistry.getRegistry().handleEvent(context, new ExtensionEvent() {
                @Override
                public void onComplete(Exception e) {
                    if (e != null) {
                        SdkLogger.error("Exception thrown while generating SDK extensions.");
                        SdkLogger.error(SdkLogger.getStackTrace(e));
                        listener.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
                    } else {
                        initialise();
                    }
                }
            });
        }
        catch (UafProcessingException e) {
            SdkLogger.error("Exception thrown while attempting to process policy filter result. Error: [" + e.getError() + "]");
            listener.onUafRegistrationFailed(e.getError());
        }
        catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to process policy filter result.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            listener.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void abort() {

        // Only the first group of each set handles the error, one set at a time, and each next
        // call is made from the previous manager's callback. The listener hears the stored failure
        // after the last set, whether or not individual aborts reported errors.
        final AuthenticatorGroup group = states[abortIndex].authenticatorGroups.get(0);

        group.getManager().onError(
            failure.getCode(), 
            failure.getMessage(), 
            new CancellableOperation.ErrorCallback() {
                @Override
                public void onError(
                    Error error
                ) {
                    if (error != null) {
                        SdkLogger.error("Failed to abort registration: " + group.toString() + "with error code: " + error.getCode() + " and message: " + error.getMessage());
                    }
                    abortIndex++;
                    if (abortIndex < authenticatorSets.length) {
                        abort();
                    } else {
                        SdkLogger.debug("***********************");
                        SdkLogger.debug("SDK UAF REGISTER FAILED");
                        SdkLogger.debug("***********************");
                        listener.onUafRegistrationFailed(failure);
                    }
                }
            }
        );
    }

    @Override
    protected String buildResponse() {

        SdkLogger.debug("Create registration response message");

        List<AuthenticatorRegistrationAssertion> microAssertions = new ArrayList<>();
        
        // Assertions from every group of the completed set are gathered in group completion order,
        // then record order.
        for (final AuthenticatorList<RegistrationRecord> record : currentState().wrappers) {

            for (RegistrationRecord regRecord : record.getAuthenticators()) {
            
                microAssertions.add(regRecord.registrationAssertion);  
            }
        }

        // Always produces exactly one response, whose fcParams is the final challenge.
        RegistrationResponse[] responses = 
            new RegistrationResponse[]{
                RegistrationResponseBuilder
                    .buildResponse(
                        currentState().getCurrentMessage(), 
                        currentState().finalChallenge,
                        microAssertions
                    )};

        // The single response is serialised with Gson as a one-element JSON array.
        return new com.google.gson.Gson().toJson(responses);
    }

    @Override
    public void cancelAuthenticationUI() {
        // The managers of every set still running are asked to close their authenticator UI.
        if (states != null) {
            for (RegistrationOperation state : states) {
                // Sets already past their last group are skipped.
                if (state != null && state.currentIndex < state.authenticatorGroups.size()) {
                    state.getCurrentGroup().getManager().cancelAuthenticationUI();
                }
            }
        }
    }
    
    @Override
    protected void recordAssertions() {

        for (final AuthenticatorList<RegistrationRecord> record : currentState().wrappers) {

            for (RegistrationRecord regRecord : record.getAuthenticators()) {
            
                // Each registered key is saved with the origin, username, AAID and the record's
                // finalChallenge.
                saveRegistration(currentState().origin,
                    regRecord.keyId, 
                    currentState().getCurrentMessage().username, 
                    regRecord.registeredAuthenticator.getAuthenticator().getAuthenticator().getAaid(), 
                    regRecord.finalChallenge);
            }
        }
    }
    
    @Override
    public void onChooseAuthenticatorComplete(
        Authenticator[] authenticatorSets
    ) {
        // Only null is accepted here; it means all policy sets are used without validation. A
        // non-null array throws IllegalArgumentException.
        if (authenticatorSets != null) {
            throw new IllegalArgumentException("To restrict the choice of authenticator sets, call onChooseAuthenticatorComplete(Authenticator[][])");
        }
        processAuthenticatorSets(policyResult.getAuthenticatorSets(), false);
    }

    @Override
    public void onChooseAuthenticatorComplete(
        Authenticator[][] authenticatorSets
    ) {
        // A chosen subset is validated against the policy's sets before use.
        processAuthenticatorSets(authenticatorSets, true);
    }
}
