package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;

/**
 * Tells whether this device's authenticators can meet the policy of a UAF request.
 */
public interface PolicyChecker {
    void checkPolicy(String uafRequest, IFidoSdk.AuthenticatorFilter filter, IUafCheckPolicyCallback callback);
}
