/*
 * Manager for the authenticators of one external UAF client. It keeps the client's ResolveInfo and
 * the UAF version the client reported; ClientHelper passes the first listed version or "1.0". It
 * reports the UafClient family, priority 3, and supplies the external-client registration, ASM
 * deregistration and ASM authentication delegates.
 */
package com.qualevik.fido.client.sdk.operation;

import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.reg.ExternalClientRegistration;

/**
 * Manager of the authenticators of one external UAF client app.
 */
public class UafClientManager extends AbstractAuthenticatorManager<BaseAuthenticator> {
    private final ResolveInfo resolveInfo;
    private final String uafVersion;

    public UafClientManager(ResolveInfo resolveInfo, String uafVersion) {
        this.resolveInfo = resolveInfo;
        this.uafVersion = uafVersion;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public String getUafVersion() {
        return uafVersion;
    }

    @Override
    protected RegistrationHandler createRegistrationDelegate() {
        return new ExternalClientRegistration();
    }

    @Override
    protected DeregistrationOperation createDeregistrationDelegate() {
        return new com.qualevik.fido.client.sdk.dereg.AsmDeregistrationHandler();
    }

    @Override
    protected AuthenticationOperation createAuthenticationDelegate() {
        return new com.qualevik.fido.client.sdk.auth.AsmAuthenticationClient();
    }

    @Override
    public AuthenticatorType getProtocolFamily() {
        return AuthenticatorType.UafClient;
    }

    @Override
    public String getManagerName() {
        // For example, package "p.q" with activity "p.q.Main" gives "p.q,p.q.Main". Two clients in
        // one package still get distinct names, which AuthenticatorRegistry.getManager can look
        // up.
        return resolveInfo.activityInfo.packageName + "," + resolveInfo.activityInfo.name;
    }
}
