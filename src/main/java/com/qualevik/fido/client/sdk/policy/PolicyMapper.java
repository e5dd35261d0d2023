package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;

/**
 * The policy that accepts exactly the authenticators of one group, for passing a request on to
 * the manager that holds them.
 */
public class PolicyMapper {
    private PolicyMapper() {
    }

    public static Policy map(AuthenticatorGroup group) {
        String[] aaids = group.getAaids();
        MatchCriteria[] set = new MatchCriteria[aaids.length];
        for (int i = 0; i < aaids.length; i++) {
            set[i] = new MatchCriteria();
            set[i].aaid = new String[] { aaids[i] };
        }
        Policy policy = new Policy();
        policy.accepted = new MatchCriteria[][] { set };
        return policy;
    }
}
