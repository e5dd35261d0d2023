/*
 * Splits a set of chosen authenticators into one group per authenticator manager and orders the
 * groups by the manager's protocol-family priority. For transaction operations it also marks one
 * AAID as the transaction handler. Groups are keyed by manager name, so two managers with the same
 * name share a group. Each group keeps its manager, its AAIDs in input order and at most one
 * transaction AAID.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticatorGroup {

    public enum OperationType {
        NonTransactionOperation, TransactionOperation
    }

    private AuthenticatorRegistration manager;
    private List<String> aaids = new ArrayList<>();
    // AAID that handles the transaction, if any
    private String transactionAaid;

    public static List<AuthenticatorGroup> groupAuthenticators(Authenticator[] authenticators, OperationType operationType) {
        Map<String, AuthenticatorGroup> groups = new HashMap<>();
        // A null array gives an empty list, which is still sorted and returned.
        if (authenticators != null) {
            for (Authenticator auth: authenticators) {
                // Every AAID must already have an entry in the authenticator registry, since that
                // entry supplies the manager.
                RegisteredAuthenticator entry = AuthenticatorRegistry.getInstance().getEntryByAaid(auth.getAaid());
                AuthenticatorGroup group = groups.get(entry.getManager().getManagerName());
                if (group == null) {
                    group = new AuthenticatorGroup();
                    group.manager = entry.getManager();
                    groups.put(entry.getManager().getManagerName(), group);
                }
                // A repeated AAID is appended again, so duplicates stay in the list.
                group.aaids.add(auth.getAaid());
            }
        }
        List<AuthenticatorGroup> ret = new ArrayList<>();
        ret.addAll(groups.values());
        // Groups are sorted by ascending priority value. The sort is stable, but groups with equal
        // priority keep HashMap order, which is not defined.
        Collections.sort(ret, new Comparator<AuthenticatorGroup>() {
            private int compareByPriority(AuthenticatorGroup o1, AuthenticatorGroup o2) {
                return Integer.valueOf(o1.getManager().getProtocolFamily().getPriority()).compareTo(o2.getManager().getProtocolFamily().getPriority());
            }
            @Override
            public int compare(AuthenticatorGroup lhs, AuthenticatorGroup rhs) {
                return compareByPriority(lhs, rhs);
            }
        });
        if (operationType == OperationType.TransactionOperation) {
            selectTransactionHandler(ret);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Chosen authenticator set: ");
        for (AuthenticatorGroup g: ret) {
            sb.append(g.toString());
            sb.append(" ");
        }
        SdkLogger.debug(sb.toString());
        return ret;
    }

    /**
     * At most one AAID across all groups ends up marked, because the search stops after the first
     * group that gets one. For groups [A: x, y] then [B: z], where z has no display and y has one,
     * B stays unmarked and y is picked before x.
     */
    private static void selectTransactionHandler(List<AuthenticatorGroup> groups) {
        // Walk groups and AAIDs from the end; the first AAID with a transaction display wins.
        for (int index = groups.size() - 1; index >= 0; index--) {
            AuthenticatorGroup group = groups.get(index);
            for (int aaidIndex = group.aaids.size() -1; aaidIndex >= 0; aaidIndex--) {
                String aaid = group.aaids.get(aaidIndex);
                // Any nonzero tcDisplay value counts, and the AAID must be known to the registry
                // here too.
                if (AuthenticatorRegistry.getInstance().getAuthenticator(aaid).getTcDisplay() != 0) {
                    group.transactionAaid = aaid;
                    break;
                }
            }
            if (group.getTransactionAaid() != null) {
                break;
            }
        }
    }

    public AuthenticatorRegistration getManager() {
        return manager;
    }

    public String[] getAaids() {
        return aaids.toArray(new String[aaids.size()]);
    }

    public String getTransactionAaid() {
        return transactionAaid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Authenticator Manager: ");
        sb.append(manager.getManagerName());
        sb.append(". AAIDs: ");
        for (String aaid: aaids) {
            sb.append(aaid);
            sb.append(" ");
            if (transactionAaid != null && aaid.equals(transactionAaid)) {
                sb.append("(handles transaction) ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
