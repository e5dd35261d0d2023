/*
 * Sends one ASM request per AAID, one at a time. begin resets aaidIndex and sends the first
 * request. The relay activity later calls onAsmAnswer through the static pending field. Each
 * answer becomes the assertion of the candidate at the same index before the next request goes
 * out, so aaidIndex indexes both getAaids() and the candidate list that the base class builds.
 * After the last AAID the whole candidate list goes to the listener. Any error stops the sequence
 * with a single onError call and leaves the index where it was.
 */
package com.qualevik.fido.client.sdk.auth;

import android.content.Intent;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmResponse;
import com.qualevik.fido.client.sdk.model.AuthenticateIn;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.operation.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;
import com.qualevik.fido.client.sdk.uaf.asm.AsmVersionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Authentication with the authenticators of an external ASM: an Authenticate request per AAID of
 * the group goes to the ASM through UafAsmAuthenticateActivity, and each answer becomes that
 * authenticator's sign assertion. Authenticators of external UAF clients are reported as not
 * reachable (the SDK has no relay for a client's authentication).
 */
public class AsmAuthenticationClient extends AuthenticationOperationBase<BaseAuthenticator> {
    /** The authentication waiting for the ASM's answer. */
    static AsmAuthenticationClient pending;
    /**
     * Position of the AAID whose request is in flight. begin resets it to 0, and only a
     * successfully processed answer advances it.
     */
    private int aaidIndex;

    @Override
    public void begin(AuthenticatorGroup group, AuthenticationState state, AuthenticationCallback2 callback) {
        // The base call must come first, because it stores the group, state and callback and
        // builds the candidates that sendNext and onAsmAnswer read.
        super.begin(group, state, callback);
        aaidIndex = 0;
        sendNext();
    }

    private void sendNext() {
        // Only ASMs take Authenticate requests; a UAF client's authenticators cannot be used here.
        if (!(getManager() instanceof AsmAuthenticatorManager)) {
            SdkLogger.error("Authentication through an external UAF client is not supported: " + getManager().getManagerName());
            getListener().onError(Error.FIDO_UAF_CLIENT_NOT_FOUND);
            return;
        }
        try {
            // An empty AAID array, or an AAID for which findAuthenticatorInfo returns null, throws
            // a RuntimeException here. The catch below turns it into UNEXPECTED_ERROR.
            String aaid = getAaids()[aaidIndex];
            AsmAuthenticatorInfo info = ((AsmAuthenticatorManager) getManager()).findAuthenticatorInfo(aaid);
            AuthenticationRequest request = getContext().getCurrentMessage();
            AuthenticateIn in = new AuthenticateIn();
            in.appID = getContext().appId;
            in.finalChallenge = getContext().finalChallenge;
            in.keyIDs = keyIdsFor(aaid, request);
            // Only the AAID chosen for the transaction gets the transaction text; the other AAIDs
            // are asked to authenticate without it.
            if (aaid.equals(getAuthentication().getTransactionAaid())) {
                in.transaction = request.transaction;
            }
            Intent intent = new Intent(SdkContext.getInstance().getContext(), UafAsmAuthenticateActivity.class);
            // The request travels as JSON in an intent extra, and the activity parses it back into
            // an AuthenticateAsmRequest.
            intent.putExtra(UafAsmAuthenticateActivity.EXTRA_AUTHENTICATE_ASM_REQUEST, new Gson().toJson(
                    AsmRequestFactory.createAuthenticateRequest(info.authenticatorIndex, AsmVersionUtils.selectAsmVersion(info), in).getRequest()));
            intent.putExtra(UafAsmAuthenticateActivity.EXTRA_UAF_ASM_IDENTIFIER, getManager().getManagerName());
            // startActivity is called on the SDK's stored context, which is the application
            // context when one exists, and Android needs NEW_TASK to start an activity from a
            // context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Set before startActivity so the activity finds this instance when it reports back. A
            // later authentication replaces it.
            pending = this;
            SdkContext.getInstance().getContext().startActivity(intent);
        } catch (RuntimeException e) {
            SdkLogger.error("Failed to send the ASM authentication request.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            getListener().onError(Error.UNEXPECTED_ERROR);
        }
    }

    /** The key ids the policy names for this AAID (none: the ASM picks the app's keys). */
    private static String[] keyIdsFor(String aaid, AuthenticationRequest request) {
        // Collects the keys of every criteria, in every accepted set, whose aaid list contains
        // this AAID, and keeps duplicates: two sets that both name AAID X with key k1 give [k1,
        // k1]. Criteria without an aaid or keyIDs list are skipped.
        List<String> keys = new ArrayList<>();
        if (request.policy != null && request.policy.accepted != null) {
            for (MatchCriteria[] set : request.policy.accepted) {
                for (MatchCriteria criteria : set) {
                    if (criteria.keyIDs != null && criteria.aaid != null && Arrays.asList(criteria.aaid).contains(aaid)) {
                        keys.addAll(Arrays.asList(criteria.keyIDs));
                    }
                }
            }
        }
        // Returns null rather than an empty array, so the request carries no key ids at all.
        return keys.isEmpty() ? null : keys.toArray(new String[0]);
    }

    /** The ASM's answer for the current AAID. */
    @SuppressWarnings("unchecked")
    void onAsmAnswer(String message, Error error) {
        // Errors are compared by code. Any code other than NO_ERROR's ends the sequence without
        // advancing aaidIndex.
        if (error.getCode() != Error.NO_ERROR.getCode()) {
            getListener().onError(error);
            return;
        }
        try {
            AuthenticateAsmResponse response = new Gson().fromJson(message, AuthenticateAsmResponse.class);
            List<AuthenticatorEntry<BaseAuthenticator>> entry = new ArrayList<>();
            // Only the current AAID's candidate is passed, so the processor fills in that single
            // entry.
            entry.add(getCandidates().get(aaidIndex));
            new AuthResponseProcessor(response, getContext().accountManager).processAuthenticators(entry);
        } catch (Exception e) {
            SdkLogger.error("Invalid ASM authentication response.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            getListener().onError(Error.UNEXPECTED_ERROR);
            return;
        }
        // Advanced only after the answer was processed. For example, with three AAIDs the third
        // answer moves the index to 3, which is not below the length, so the list is reported
        // instead of another request being sent.
        aaidIndex++;
        if (aaidIndex < getAaids().length) {
            sendNext();
        } else {
            // The raw cast lets the candidate entries be passed to the AuthenticatorList
            // constructor without a generic type conversion.
            getListener().onAuthenticatorList(getContext().index, new AuthenticatorList<>((List) getCandidates()));
        }
    }
}
