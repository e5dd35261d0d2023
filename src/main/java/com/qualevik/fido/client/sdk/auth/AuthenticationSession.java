/*
 * Runs a UAF authentication over one or more authenticator sets. The app's chooser picks the sets,
 * and a one-time extension event runs before the first start. After that, each chosen set becomes
 * a page whose authenticator groups are driven by their managers. Managers report back through
 * onPagedAuthenticatorChosen, onAuthenticatorList and onError, which update the shared
 * SessionState. When every group of one page has delivered its list, the page's assertions are
 * serialised into the response.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.extension.ComponentRegistry;
import com.qualevik.fido.client.sdk.extension.ExtensionEvent;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.tracking.AuthenticationTracker;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

class AuthenticationSession extends AuthenticationHandler {

    /**
     * Per-attempt state; a subclass can return a different object from getState(), so the methods
     * here read it through getState() rather than this field.
     */
    private SessionState state = new SessionState();

    /**
     * Sets settled on by the chooser and stored by setAuthenticatorSets; runNextStep builds one
     * page per row, and findMatchingSet searches the rows.
     */
    private com.qualevik.fido.client.sdk.model.Authenticator[][] authenticatorSets;
    /**
     * Set only when the extension event completes without error, so later calls to
     * setAuthenticatorSets go straight to runNextStep.
     */
    private boolean extensionsGenerated;

    /**
     * Returns the index of the first stored set whose AAIDs equal the selected entries position by
     * position, or -1; with sets [[A],[A,B]] a selection of A then B gives 1.
     */
    protected int findMatchingSet(AuthenticatorEntry[] selectedAuthenticators) {
        for (int i = 0; i < authenticatorSets.length; i++) {
            if (matchesSet(selectedAuthenticators, authenticatorSets[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With validate true, the chosen sets are checked against getAuthenticatorSets() before being
     * stored; a UafProcessingException reports its own error, and any other exception reports
     * UNEXPECTED_ERROR.
     */
    protected void setAuthenticatorSets(com.qualevik.fido.client.sdk.model.Authenticator[][] authenticatorSets, boolean validate) {

        try {
            if (validate) {
                UafMessageUtils.validateAuthenticatorSets(authenticatorSets, getAuthenticatorSets());
            }

            this.authenticatorSets = authenticatorSets;

            if (!extensionsGenerated) {
                // The extension event is asynchronous: runNextStep runs only from onComplete, and
                // a failure there reports UNEXPECTED_ERROR instead of continuing.
                ComponentRegistry.getRegistry().handleEvent(context, new ExtensionEvent() {
                    @Override
                    public void onComplete(Exception e) {
                        if (e != null) {
                            SdkLogger.error("Exception thrown while generating SDK extensions.");
                            SdkLogger.error(SdkLogger.getStackTrace(e));
                            callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
                        } else {
                            extensionsGenerated = true;
                            runNextStep();
                        }
                    }
                });
            } else {
                runNextStep();
            }

        } catch (UafProcessingException e) {
            SdkLogger.error("Exception thrown while attempting to process policy filter result. Error: [" + e.getError() + "]");
            callback.onUafAuthenticationFailed(e.getError());
        } catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to process policy filter result.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void chooseAuthenticatorSet() {
        // Every policy set goes to the app's chooser; the reply arrives in one of the
        // onChooseAuthenticatorComplete overloads.
        AuthenticationTracker.trackAuthentication(policy);
        context.callback.chooseAuthenticator(policy.getAuthenticatorSets(), this);
    }

    /**
     * Reads the sdk.locking extension setting for the failing authenticator's AAID;
     * Boolean.valueOf gives true only for a case-insensitive "true", and a missing authenticator,
     * bundle or key gives false.
     */
    protected boolean isLockingEnabled(Error error) {

        if (error.getAuthenticator() != null) {
            Bundle bundle = SdkFacade.getDelegate().getExtensionBundle(error.getAuthenticator().getAaid());
            if (bundle != null) {
                String lockingEnabled = bundle.getString("sdk.locking");
                if (lockingEnabled != null) {
                    return Boolean.valueOf(lockingEnabled);
                }
            }
        }
        return false;
    }

    /**
     * This session never switches to another manager after an error.
     */
    @Override
    protected boolean switchManager(Error error) {
        return false;
    }

    /**
     * Starts the UI of the current group of the page at nextIndex; its manager later reports
     * through onPagedAuthenticatorChosen, onAuthenticatorList or onError.
     */
    private void startUiForSet(int nextIndex) {
        final AuthenticationState set = getState().pages[nextIndex];
        set.getCurrentGroup().getManager().startAuthentication(set.getCurrentGroup(), set, this);
    }

    private void runNextStep() {
        try {
            // Resets the counter and the done flag so that replies from an earlier run are not
            // counted.
            getState().pageIndex = 0;
            getState().done = false;

            getState().pages = new AuthenticationState[authenticatorSets.length];
            getState().pageUIs = new AuthenticationPagedUIAuthenticator[authenticatorSets.length];

            // Transaction grouping applies only when the current message carries a non-empty
            // transaction array.
            AuthenticatorGroup.OperationType operationType = AuthenticatorGroup.OperationType.NonTransactionOperation;
            if (isTransaction()) {
                operationType = AuthenticatorGroup.OperationType.TransactionOperation;
            }

            // Each page groups its set's authenticators and persists them with its own account
            // manager; its UI starts before the next page is built.
            for (int i = 0; i < authenticatorSets.length; i++) {
                AuthenticationState page = new AuthenticationState(context);
                page.authenticatorGroups = AuthenticatorGroup.groupAuthenticators(authenticatorSets[i], operationType);
                page.wrappers = new ArrayList<>(page.authenticatorGroups.size());
                page.index = i;
                page.accountManager = new AuthAccountManager();
                page.accountManager.persistAuthenticators(page.authenticatorGroups, page.appId);
                getState().pages[i] = page;
                startUiForSet(i);
            }
        } catch (UafProcessingException e) {
            SdkLogger.error("Exception thrown while attempting to initialise authentication. Error: [" + e.getError() + "]");
            callback.onUafAuthenticationFailed(e.getError());
        } catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to initialise authentication.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    protected com.qualevik.fido.client.sdk.model.Authenticator[][] getAuthenticatorSets() {
        return policy.getAuthenticatorSets();
    }

    @Override
    public void onChooseAuthenticatorComplete(com.qualevik.fido.client.sdk.model.Authenticator[][] selectedPolicy) {
        setAuthenticatorSets(selectedPolicy, true);
    }

    @Override
    public void onChooseAuthenticatorComplete(com.qualevik.fido.client.sdk.model.Authenticator[] selectedPolicy) {
        // Only a null reply is accepted here; it keeps every policy set, so no validation is
        // needed.
        if (selectedPolicy != null) {
            throw new IllegalArgumentException("To restrict the choice of authenticator sets, call onChooseAuthenticatorComplete(Authenticator[][])");
        } else {
            setAuthenticatorSets(getAuthenticatorSets(), false);
        }
    }

    @Override
    public void onPagedAuthenticatorChosen(int index, AuthenticationPagedUIAuthenticator pagedUIAuthenticator) {
        // Until every page has reported, a report with a real index stores its UI and advances the
        // count; a report with index -1 stores nothing but still reaches the check below.
        if (getState().pageIndex < authenticatorSets.length) {
            if (index != -1) {
                getState().pageUIs[index] = pagedUIAuthenticator;
                getState().pageIndex += 1;
            }

            // Once the count equals the number of sets, all page UIs are delivered together; with
            // three sets, the third counted report triggers this.
            if (getState().pageIndex == authenticatorSets.length) {
                context.callback.onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(getState().pageUIs, true));
            }
        } else {
            // Reports arriving after that are forwarded one at a time, tagged with their index.
            context.callback.onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(new PagedUIAuthenticator[]{pagedUIAuthenticator}, true, true, index));
        }

    }

    @Override
    public void onAuthenticatorList(int selectedIndex, AuthenticatorList<AuthenticatorEntry> selectedList) {
        // After completion or a terminal error, late lists from other pages are dropped.
        if (getState().done) {
            return;
        }

        try {
            // The reporting page becomes the current set, so getCurrentSet and
            // buildResponseMessage read that page.
            getState().selectedIndex = selectedIndex;
            getCurrentSet().wrappers.add(selectedList);
            getCurrentSet().completed = getCurrentSet().completed + 1;


            // A page with groups G1 and G2 needs two lists: after the first, completed is 1 and
            // the page's UI is started again; after the second, the session completes.
            if (getCurrentSet().completed < getCurrentSet().authenticatorGroups.size()) {
                startUiForSet(selectedIndex);
            } else {
                getState().done = true;
                ComponentRegistry.getRegistry().handleMessage(getCurrentSet());
                completeAuthentication();
            }

        } catch (Exception e) {
            SdkLogger.error("Exception thrown while attempting to complete authentication.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            // done is cleared so that onError does not drop the failure it is about to report.
            getState().done = false;
            onError(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    public void onError(Error error) {
        // Errors after completion or after an earlier terminal error are dropped.
        if (getState().done) {
            return;
        }

        // Fingerprint lockouts are ignored unless the authenticator has locking enabled.
        if (UIHelper.getFactor(error.getAuthenticator()) == com.qualevik.sdk.authenticator.Authenticator.Factor.FINGERPRINT &&
                error.getCode() == Error.USER_LOCKOUT.getCode() &&
                !isLockingEnabled(error)) {
            return;
        }

        // Cancelling or choosing a backup authenticator leaves the session open for another
        // attempt; any other error ends it.
        if (error.getCode() != Error.USER_CANCELLED.getCode() &&
                error.getCode() != Error.BACKUP_AUTHENTICATOR_CHOSEN.getCode()) {
            getState().done = true;
        }

        super.onError(error);
    }

    @Override
    public void cancelAuthenticationUI() {
        // Every page's running authenticator UI is closed.
        if (getState().pages != null) {
            for (AuthenticationState page : getState().pages) {
                // A page whose currentIndex is past its last group has no running UI to cancel.
                if (page != null && page.currentIndex < page.authenticatorGroups.size()) {
                    page.getCurrentGroup().getManager().cancelAuthenticationUI();
                }
            }
        }
    }

    /**
     * Both arrays must have the same length and agree on AAID at each position; order matters, so
     * [A,B] does not match [B,A].
     */
    private boolean matchesSet(AuthenticatorEntry[] selectedAuthenticators, Authenticator[] authenticatorSet) {
        if (selectedAuthenticators.length != authenticatorSet.length) {
            return false;
        }

        int i = 0;
        for (AuthenticatorEntry next : selectedAuthenticators) {
            if (!authenticatorSet[i].getAaid().equals(next.registeredAuthenticator.getAuthenticator().getAuthenticator().getAaid())) {
                return false;
            }

            i++;
        }

        return true;
    }

    /**
     * Meaningful after onAuthenticatorList sets selectedIndex; before that, the int default makes
     * this the page at index 0.
     */
    protected AuthenticationState getCurrentSet() {
        return getState().pages[getState().selectedIndex];
    }

    protected boolean isTransaction() {
        return context.getCurrentMessage().transaction != null && context.getCurrentMessage().transaction.length > 0;
    }

    /**
     * Subclasses override this to use a separate state object per page.
     */
    protected SessionState getState() {
        return state;
    }

    @Override
    protected String buildResponseMessage() {

        SdkLogger.debug("Create authentication response message");

        // Collects assertions from every list the current set received, in arrival order, then
        // wraps the response in a one-element array for Gson.
        List<AuthenticatorSignAssertion> signAssertions = new ArrayList<>();

        for (AuthenticatorList<AuthenticatorEntry> next : getCurrentSet().wrappers) {
            for (AuthenticatorEntry nextEntry : next.getAuthenticators()) {
                signAssertions.add(nextEntry.assertion);
            }
        }

        AuthenticationResponse authenticationResponse = AuthenticationResponseFactory.create(getCurrentSet().getCurrentMessage(), getCurrentSet().finalChallenge, signAssertions);

        AuthenticationResponse[] authenticationResponses = {authenticationResponse};

        return gson.toJson(authenticationResponses);
    }

    protected class SessionState {
        AuthenticationState[] pages;
        AuthenticationPagedUIAuthenticator[] pageUIs;
        /**
         * Volatile, so a write made in one manager callback is visible to callbacks running on
         * another thread.
         */
        volatile int pageIndex;
        volatile boolean done;
        int selectedIndex;
    }
}
