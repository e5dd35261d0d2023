package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.protocol.ProtocolException;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * Class representing an authentication request that is created on the device.
 */
public class OfflineAuthenticationRequest extends OfflineRequest<AuthenticationRequest> {

    /**
     * Constructor to create an OfflineAuthenticationRequest for the appId
     * @param appId The appId
     */
    public OfflineAuthenticationRequest(String appId) {
        super(appId, false);
    }

    /**
     * Constructor to create an OfflineAuthenticationRequest based on a keyId and appId
     * @param appId The appId
     * @param keyId The keyId
     * @throws ProtocolException
     */
    public OfflineAuthenticationRequest(String appId, String keyId) throws ProtocolException {
        // A null keyId produces an open policy, because only the first element is tested.
        this(appId, null, new String[] { keyId });
    }

    /**
     * Constructor to create an OfflineAuthenticationRequest based on a keyId, username and appId
     * @param appId The appId
     * @param username The username to use when checking for keys
     * @param keyId The keyId
     * @throws ProtocolException
     */
    public OfflineAuthenticationRequest(String appId, String username, String keyId) throws ProtocolException {
        this(appId, username, new String[] { keyId });
    }

    /**
     * Constructor to create an OfflineAuthenticationRequest using the supplied keyIds
     * @param appId The appId
     * @param keyIds The keyIds to be used
     * @throws ProtocolException
     */
    public OfflineAuthenticationRequest(String appId, String[] keyIds) throws ProtocolException {
        this(appId, null, keyIds);
    }

    /**
     * Constructor to create an OfflineAuthenticationRequest based on an array of keyIds, username and appId
     * @param appId The appId
     * @param username The username to use when checking for keys
     * @param keyIds The keyIds to be used
     * @throws ProtocolException
     */
    public OfflineAuthenticationRequest(String appId, String username, String[] keyIds) throws ProtocolException {

        // Only the first element decides. For example, {null, "k2"} gives an open policy, while
        // {"k1", null} goes to getPolicy with both entries.
        boolean openPolicy = (keyIds == null || keyIds.length == 0 || keyIds[0] == null);

        AuthenticationRequest authRequest = new AuthenticationRequest();

        authRequest.header = getOperationHeader(false, appId);
        authRequest.policy = openPolicy ? getOpenPolicy(appId, username) : getPolicy(keyIds);

        // A null or empty username skips the key lookup and leaves the policy's own keyIDs in
        // place.
        if (username != null && username.length() > 0) {
            addKeyIds(authRequest, username);
        }

        setRequest(new AuthenticationRequest[] {authRequest});
    }

    /**
     * With a username, any keyIDs the policy held in accepted[0] are replaced by a stored
     * registration's key, including keys passed to the constructor.
     */
    private void addKeyIds(AuthenticationRequest request, String username) throws ProtocolException {

        // Only the first MatchCriteria of each set, and its first AAID, are used.
        for (MatchCriteria[] accepted : request.policy.accepted) {

            // A null or empty header appID falls back to this app's facet ID for the lookup.
            final String appId = (request.header.appID != null && request.header.appID.length() != 0)
                    ? request.header.appID : UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());

            final AuthenticatorRecord[] authenticatorArray
                    = SdkContext.getInstance().getSettings().getRecords(accepted[0].aaid[0], appId, username);

            // This throws on the first set without a registration. The message shows the header
            // appID, which may be null or empty even though the lookup used the facet ID.
            if (authenticatorArray == null || authenticatorArray.length == 0) {
                throw new ProtocolException("No registration found for AAID: " + accepted[0].aaid[0]
                        + ", appID: " + request.header.appID + " and username: " + username);
            }

            // Only the first registration's keyId is kept when several match.
            accepted[0].keyIDs = new String[1];
            accepted[0].keyIDs[0] = authenticatorArray[0].getKeyId();
        }
    }
}
