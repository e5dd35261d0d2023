package com.qualevik.fido.client.sdk.operation;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.AuthAccountManager;
import com.qualevik.fido.client.sdk.auth.AuthenticationSignData;
import com.qualevik.fido.client.sdk.auth.AuthenticatorEntry;
import com.qualevik.fido.client.sdk.auth.UserRetriesCounter;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Extension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one authentication: the request, the groups of the chosen authenticator set, the
 * results of each group and what the extensions asked for.
 */
public class AuthenticationState extends ProtocolOperation<AuthenticatorEntry, AuthenticationRequest> {
    public CallbackWrapper callback;
    public AuthAccountManager accountManager;
    public UserRetriesCounter retriesCounter;
    public String appId;
    public String finalChallenge;
    public String userName;
    public String selectedUserName;
    public Bundle authBundle;
    public boolean adosAllowed;
    public Map<String, AuthenticationSignData> policyMap;
    public Extension[] extensions;
    public List<AccountInfo> accounts = new ArrayList<>();
    public Set<String> reenrolAaids = new HashSet<>();
    public Set<String> forceUnlockAaids = new HashSet<>();
    /** Index of this state among the pages of a paged session. */
    public int index;
    /** Groups of this state that have finished. */
    public int completed;

    public AuthenticationState() {
    }

    /** A state for the same request and callbacks; groups and results start empty. */
    public AuthenticationState(AuthenticationState other) {
        super(other);
        this.callback = other.callback;
        this.accountManager = other.accountManager;
        this.retriesCounter = other.retriesCounter;
        this.appId = other.appId;
        this.finalChallenge = other.finalChallenge;
        this.userName = other.userName;
        this.authBundle = other.authBundle;
        this.adosAllowed = other.adosAllowed;
        this.extensions = other.extensions;
        this.reenrolAaids = other.reenrolAaids;
        this.forceUnlockAaids = other.forceUnlockAaids;
    }

    /** Back to the first group with no results, for a restart of the same set. */
    public void reset() {
        currentIndex = 0;
        completed = 0;
        if (wrappers != null) {
            wrappers.clear();
        }
    }

    /** Appends the groups and results of another page to this one. */
    public void merge(AuthenticationState other) {
        copyFrom(other);
    }
}
