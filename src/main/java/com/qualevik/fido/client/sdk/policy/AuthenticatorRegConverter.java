/*
 * Matches authenticators against a UAF policy and converts them to the form the app sees.
 * filterByPolicy first drops candidates that hit a disallowed criterion or the authenticator
 * filter. It then builds one set per accepted list by greedily taking, for each criterion, the
 * first candidate not already in the set, and drops any set it cannot fill. The filterByRequest
 * overloads narrow those sets for authentication or registration. Registration records come from
 * SdkContext settings, and Embedded or ADoS authenticators count as local.
 */
package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches authenticators against UAF policies (UAF Protocol 3.4.1: a set is accepted when each of
 * its MatchCriteria is met by an authenticator; disallowed criteria remove authenticators), and
 * converts them to the AuthenticatorReg the app sees.
 */
public class AuthenticatorRegConverter {

    public AuthenticatorReg[] convert(Authenticator[] authenticators) {
        // With no appId, every result reports not registered.
        return convert(authenticators, null, null);
    }

    /** Each authenticator with whether it holds a registration for the app (and user). */
    public AuthenticatorReg[] convert(Authenticator[] authenticators, String appId, String userName) {
        AuthenticatorReg[] regs = new AuthenticatorReg[authenticators.length];
        for (int i = 0; i < authenticators.length; i++) {
            Authenticator a = authenticators[i];
            AuthenticatorReg reg = new AuthenticatorReg();
            reg.setTitle(a.getTitle());
            reg.setAaid(a.getAaid());
            reg.setDescription(a.getDescription());
            reg.setSupportedUAFVersions(a.getSupportedUAFVersions());
            reg.setAssertionScheme(a.getAssertionScheme());
            reg.setAuthenticationAlgorithm(a.getAuthenticationAlgorithm());
            reg.setAttestationTypes(a.getAttestationTypes());
            reg.setUserVerification(a.getUserVerification());
            reg.setKeyProtection(a.getKeyProtection());
            reg.setMatcherProtection(a.getMatcherProtection());
            reg.setAttachmentHint(a.getAttachmentHint());
            reg.setIsSecondFactorOnly(a.getIsSecondFactorOnly());
            reg.setTcDisplay(a.getTcDisplay());
            reg.setTcDisplayContentType(a.getTcDisplayContentType());
            reg.setTcDisplayPNGCharacteristics(a.getTcDisplayPNGCharacteristics());
            reg.setIcon(a.getIcon());
            reg.setSupportedExtensionIDs(a.getSupportedExtensionIDs());
            // A null appId skips the record lookup, so the flag is false.
            reg.setRegistered(appId != null && records(a.getAaid(), appId, userName).length > 0);
            regs[i] = reg;
        }
        return regs;
    }

    /**
     * The sets of the policy that the given authenticators can meet. With a filter, unregistered
     * authenticators (all of them, or only the embedded ones) are left out first.
     */
    public OperationContext filterByPolicy(Authenticator[] authenticators, Policy policy, String appId,
                                           IFidoSdk.AuthenticatorFilter filter, String userName) {
        List<Authenticator> candidates = new ArrayList<>();
        // Null authenticators leave no candidates, so every accepted list fails and the context
        // holds zero sets rather than being null.
        if (authenticators != null) {
            for (Authenticator a : authenticators) {
                if (!isDisallowed(a, policy, appId) && !isFilteredOut(a, filter, appId, userName)) {
                    candidates.add(a);
                }
            }
        }
        List<Authenticator[]> sets = new ArrayList<>();
        // Without accepted lists the result has zero sets, even when candidates remain.
        if (policy != null && policy.accepted != null) {
            for (MatchCriteria[] accepted : policy.accepted) {
                Authenticator[] set = matchSet(accepted, candidates, appId);
                if (set != null) {
                    sets.add(set);
                }
            }
        }
        return new OperationContext(sets.toArray(new Authenticator[0][]), appId, filter, userName);
    }

    /** Authentication: a request with a transaction needs a set that can display it. */
    public OperationContext filterByRequest(OperationContext context, AuthenticationRequest request) {
        // With no transaction, the same context object is returned unchanged.
        if (request.transaction == null || request.transaction.length == 0) {
            return context;
        }
        List<Authenticator[]> sets = new ArrayList<>();
        for (Authenticator[] set : context.getAuthenticatorSets()) {
            for (Authenticator a : set) {
                // One member that can display is enough to keep a set. For example, [A with
                // tcDisplay 0, B with 1] is kept.
                if (a.getTcDisplay() != 0) {
                    sets.add(set);
                    break;
                }
            }
        }
        return new OperationContext(sets.toArray(new Authenticator[0][]), context.appId, context.filter, context.userName);
    }

    /** Registration: sets holding an authenticator already registered for this user and app are left out. */
    public OperationContext filterByRequest(OperationContext context, RegistrationRequest request) {
        List<Authenticator[]> sets = new ArrayList<>();
        for (Authenticator[] set : context.getAuthenticatorSets()) {
            boolean registered = false;
            for (Authenticator a : set) {
                // One registered member excludes the whole set. The user checked is
                // request.username, not the context's userName.
                registered |= records(a.getAaid(), context.appId, request.username).length > 0;
            }
            if (!registered) {
                sets.add(set);
            }
        }
        return new OperationContext(sets.toArray(new Authenticator[0][]), context.appId, context.filter, context.userName);
    }

    private Authenticator[] matchSet(MatchCriteria[] accepted, List<Authenticator> candidates, String appId) {
        // An empty accepted list yields no set, instead of an empty set that would match
        // trivially.
        if (accepted == null || accepted.length == 0) {
            return null;
        }
        Authenticator[] set = new Authenticator[accepted.length];
        for (int i = 0; i < accepted.length; i++) {
            for (Authenticator a : candidates) {
                // Greedy with no backtracking. With criteria [AAID A or B, AAID A] and candidates
                // [A, B], the first criterion takes A and the second then finds nothing, so the
                // set is rejected even though B then A would fit. The duplicate check uses
                // Authenticator.equals.
                if (!Arrays.asList(set).contains(a) && matches(accepted[i], a, appId)) {
                    set[i] = a;
                    break;
                }
            }
            if (set[i] == null) {
                return null;
            }
        }
        return set;
    }

    private boolean matches(MatchCriteria criteria, Authenticator a, String appId) {
        // A null criterion never matches, so a null entry in an accepted list rejects that whole
        // set.
        if (criteria == null) {
            return false;
        }
        if (criteria.aaid != null && !Arrays.asList(criteria.aaid).contains(a.getAaid())) {
            return false;
        }
        // The vendor ID is the AAID part before '#'; for example, "ABCD#0001" gives "ABCD".
        if (criteria.vendorID != null && !Arrays.asList(criteria.vendorID).contains(a.getAaid().split("#")[0])) {
            return false;
        }
        if (criteria.authenticationAlgorithms != null && !contains(criteria.authenticationAlgorithms, a.getAuthenticationAlgorithm())) {
            return false;
        }
        if (criteria.assertionSchemes != null && !Arrays.asList(criteria.assertionSchemes).contains(a.getAssertionScheme())) {
            return false;
        }
        // The flags are bit masks. A required 0x06 is met by 0x02 but not by 0x01.
        if (!anyFlag(criteria.userVerification, a.getUserVerification())
                || !anyFlag(criteria.keyProtection, a.getKeyProtection())
                || !anyFlag(criteria.attachmentHint, a.getAttachmentHint())) {
            return false;
        }
        // Matches when any listed key has a stored record for this AAID, and for appId when one is
        // given. An authenticator that is not local passes whatever the records say. This check
        // returns at once, as the last test.
        if (criteria.keyIDs != null) {
            boolean held = false;
            for (String keyId : criteria.keyIDs) {
                AuthenticatorRecord record = SdkContext.getInstance().getSettings().getRecord(a.getAaid(), keyId);
                held |= record != null && (appId == null || appId.equals(record.getAppId()));
            }
            return held || !isLocal(a);
        }
        return true;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }

    /** A required flag set (unset or zero means any) is met when the authenticator shares a flag with it. */
    private static boolean anyFlag(Number required, Number actual) {
        if (required == null || required.longValue() == 0) {
            return true;
        }
        // When flags are required, a null value on the authenticator fails.
        return actual != null && (actual.longValue() & required.longValue()) != 0;
    }

    private boolean isDisallowed(Authenticator a, Policy policy, String appId) {
        if (policy == null || policy.disallowed == null) {
            return false;
        }
        for (MatchCriteria criteria : policy.disallowed) {
            // Disallowed criteria that carry keyIDs are skipped, so they never remove an
            // authenticator here.
            if (criteria != null && criteria.keyIDs == null && matches(criteria, a, appId)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFilteredOut(Authenticator a, IFidoSdk.AuthenticatorFilter filter, String appId, String userName) {
        // A null filter or None keeps every authenticator.
        if (filter == null || filter == IFidoSdk.AuthenticatorFilter.None) {
            return false;
        }
        if (filter == IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded && !isLocal(a)) {
            return false;
        }
        // For any filter other than None, only a local authenticator with no record for the app
        // and user is removed. Non-local authenticators are kept whatever the filter value.
        return isLocal(a) && records(a.getAaid(), appId, userName).length == 0;
    }

    private static boolean isLocal(Authenticator a) {
        AuthenticatorRegistration.AuthenticatorType type = AuthenticatorRegistry.getInstance().getTypeOf(a);
        // Local means the Embedded or ADoS family. A type lookup that returns null counts as not
        // local.
        return type == AuthenticatorRegistration.AuthenticatorType.Embedded || type == AuthenticatorRegistration.AuthenticatorType.ADoS;
    }

    private static AuthenticatorRecord[] records(String aaid, String appId, String userName) {
        // Callers read length on the result directly and never test it for null.
        return SdkContext.getInstance().getSettings().getRecords(aaid, appId, userName);
    }
}
