package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prepares matched sets for the app's choice: a set that repeats an earlier one (same AAIDs in the
 * same order) is offered once.
 */
public class PolicyResultProcessor {
    private PolicyResultProcessor() {
    }

    public static void process(OperationContext context) {
        Authenticator[][] sets = context.getAuthenticatorSets();
        List<List<String>> seen = new ArrayList<>();
        int kept = 0;
        for (Authenticator[] set : sets) {
            List<String> aaids = new ArrayList<>();
            for (Authenticator a : set) {
                aaids.add(a.getAaid());
            }
            if (!seen.contains(aaids)) {
                seen.add(aaids);
                sets[kept++] = set;
            }
        }
        context.setAuthenticatorSets(Arrays.copyOf(sets, kept));
    }
}
