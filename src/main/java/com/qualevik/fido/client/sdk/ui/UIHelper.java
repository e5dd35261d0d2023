package com.qualevik.fido.client.sdk.ui;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;

/**
 * Helpers for the SDK's screens.
 */
public class UIHelper {
    private UIHelper() {
    }

    /** The factor of an authenticator of this SDK, or null for any other authenticator. */
    public static com.qualevik.sdk.authenticator.Authenticator.Factor getFactor(Authenticator authenticator) {
        if (authenticator == null) {
            return null;
        }
        BaseAuthenticator data = AuthenticatorRegistry.getInstance().getAuthenticatorData(authenticator.getAaid());
        return data instanceof SdkAuthenticator ? ((SdkAuthenticator) data).getSdkAuthenticator().getFactor() : null;
    }
}
