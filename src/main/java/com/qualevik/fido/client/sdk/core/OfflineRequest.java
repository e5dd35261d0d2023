/*
 * Builds a UAF request on the device and serialises it to the JSON array form a server would send.
 * A subclass builds a header with getOperationHeader and a Policy with getOpenPolicy (any AAID
 * registered for the app and user) or getPolicy (named key ids), then stores the message array
 * with setRequest. toString turns that array into JSON. Both policy builders read the
 * authenticator records in SdkContext's settings and throw ProtocolException when nothing matches.
 */
package com.qualevik.fido.client.sdk.core;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.protocol.ProtocolException;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A UAF request built on the device (no server round trip), serialised as the server would send it.
 */
public class OfflineRequest<T extends UafProtocolMessageBase> {
    protected final String appId;
    protected final boolean serverData;
    /**
     * Stays null until setRequest is called, and toString then yields the JSON literal null.
     */
    private T[] request;

    /**
     * Leaves appId null and serverData off.
     */
    protected OfflineRequest() {
        this(null, false);
    }

    public OfflineRequest(String appId, boolean serverData) {
        this.appId = appId;
        this.serverData = serverData;
    }

    /**
     * The header always carries Auth and version 1.0; serverData is added only when the flag is
     * set.
     */
    protected OperationHeader getOperationHeader(boolean serverData, String appId) {
        OperationHeader header = new OperationHeader();
        header.op = Operation.Auth;
        header.upv = new Version(1, 0);
        header.appID = appId;
        if (serverData) {
            // serverData is the current millisecond count written as decimal text and base64url
            // encoded, so a 13-digit count encodes 13 ASCII bytes.
            header.serverData = UafMessageUtils.encodeBase64URLSafeString(String.valueOf(System.currentTimeMillis()).getBytes());
        }
        return header;
    }

    /** Accepts each authenticator that holds a registration for the app (and user). */
    protected Policy getOpenPolicy(String appId, String username) throws ProtocolException {
        // A null or empty appId falls back to this app's facet id, taken from the Android context.
        String facet = (appId != null && appId.length() != 0) ? appId
                : UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
        List<MatchCriteria[]> sets = new ArrayList<>();
        // seen keeps one criteria set per AAID, so a user with two keys on one authenticator
        // yields a single accepted entry.
        List<String> seen = new ArrayList<>();
        for (AuthenticatorRecord record : SdkContext.getInstance().getSettings().getRecordsForUser(facet, username)) {
            if (!seen.contains(record.getAaid())) {
                seen.add(record.getAaid());
                MatchCriteria criteria = new MatchCriteria();
                criteria.aaid = new String[] { record.getAaid() };
                sets.add(new MatchCriteria[] { criteria });
            }
        }
        // With no record for this facet and user, no authenticator could satisfy the policy, so
        // the build fails here.
        if (sets.isEmpty()) {
            throw new ProtocolException("No registration found for appID: " + facet);
        }
        Policy policy = new Policy();
        // Each one-element inner array is a separate alternative, and any single one of them
        // satisfies the policy.
        policy.accepted = sets.toArray(new MatchCriteria[0][]);
        return policy;
    }

    /** Accepts the given keys, each with the authenticator that holds it. */
    protected Policy getPolicy(String[] keyIds) throws ProtocolException {
        List<MatchCriteria[]> sets = new ArrayList<>();
        // Unlike getOpenPolicy, this keeps duplicate key ids, and a single unknown key aborts the
        // whole policy.
        for (String keyId : keyIds) {
            AuthenticatorRecord record = SdkContext.getInstance().getSettings().findRecordByKeyId(keyId);
            if (record == null) {
                throw new ProtocolException("No registration found for key: " + keyId);
            }
            MatchCriteria criteria = new MatchCriteria();
            criteria.aaid = new String[] { record.getAaid() };
            // Setting both the AAID and the key id limits the alternative to exactly that key.
            criteria.keyIDs = new String[] { keyId };
            sets.add(new MatchCriteria[] { criteria });
        }
        Policy policy = new Policy();
        policy.accepted = sets.toArray(new MatchCriteria[0][]);
        return policy;
    }

    protected void setRequest(T[] request) {
        this.request = request;
    }

    public T[] getRequest() {
        return request;
    }

    /** The request as UAF message JSON, as passed to authenticate(). */
    @Override
    public String toString() {
        return new Gson().toJson(request);
    }
}
