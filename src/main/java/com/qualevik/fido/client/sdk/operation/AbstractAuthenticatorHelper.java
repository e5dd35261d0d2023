/*
 * Base for per-manager operation helpers. It holds the authenticator group being worked on and
 * gives no-op defaults for the cancellable-operation hooks.
 */
package com.qualevik.fido.client.sdk.operation;

import androidx.annotation.Nullable;

import com.qualevik.fido.client.sdk.logging.SdkLogger;

public abstract class AbstractAuthenticatorHelper implements CancellableOperation {

    private AuthenticatorGroup group;

    public AbstractAuthenticatorHelper() {
    }

    protected void setGroup(AuthenticatorGroup group) {
        this.group = group;
    }

    @Nullable
    protected RegisteredAuthenticator findRegisteredAuthenticator(AuthenticatorGroup group, String aaid) {
        RegisteredAuthenticator found = null;
        for (RegisteredAuthenticator r: group.getManager().getAllAuthenticators()) {
            if (aaid.equals(r.getAuthenticator().getAuthenticator().getAaid())) {
                found = r;
                break;
            }
        }
        if (found == null) {
            String msg = "AAID: " + aaid + " is not managed by authenticator manager with ID: " + group.getManager().getManagerName();
            SdkLogger.error(msg);
            throw new RuntimeException(msg);
        }
        return found;
    }

    @Override
    public void handleResponse(int requestCode, String uafMessage, ErrorCallback errorCallback) {

    }

    @Override
    public void cancelAuthenticationUI() {

    }

    protected AuthenticatorGroup getGroup() {
        return group;
    }

    /**
     * This and getAaids read the stored group, so setGroup must run first.
     */
    protected AuthenticatorRegistration getManager() {
        return this.group.getManager();
    }

    protected String[] getAaids() {
        return this.group.getAaids();
    }
}
